/*
 * Parses a string as a decimal int, returning -1 when parsing fails.
 */
package tellevik.mp3;

public class ICUtil{
public static int parse(String s){
	try{
		return Integer.parseInt(s);
	}catch(NumberFormatException nfe){
		return -1;
	}
}

}
