package tellevik.mp3;

public class ICUtil{
/**
 * Returns the parsed value, or -1 for text that is not an int, so a parsed -1 looks the same as a
 * failure.
 */
public static int parse(String s){
	try{
		int i = Integer.parseInt(s);
		return  i;
	}catch(NumberFormatException nfe){
		String s2 = null;
		for (int i = 0; i < nfe.getStackTrace().length && s2 == null; i++) {
			String elementString = nfe.getStackTrace()[i].toString();
			if(elementString.startsWith("tellevik") && !elementString.contains(ICUtil.class.getName())){
				s2 = elementString;
			}
		}
		return -1;
	}
}

}
