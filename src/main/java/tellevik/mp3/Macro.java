/*
 * Parses one macro configuration line into a button description: type, name, four bounds, a
 * trigger event, up to macroLength element actions, and a trailing comment. Fields are split on
 * the Misc global delimiter and read left to right, with i marking the start of the next field.
 * For example, "B:Lamp:10:20:40:30:door:+L1:#Volume#5=80:" gives type B, name Lamp, bounds 10, 20,
 * 40, 30, event door, element 0 as action -1 on L1, and element 1 as action 5 on Volume with
 * parameter 80. Logger reads the event through getEvent to decide when the macro fires.
 */
package tellevik.mp3;

public class Macro{
	
	private String type="";
	private String name="";
	private int[] bounds=new int[4];	
	private String event="";
	private int [] actionForElement=null;
	private String [] nameOfElement=null;
	private String [] parameterValueOfElement=null;
	private String configString="";
	private String comment="";
	private boolean transparent=false;
	private boolean visible=true;
	
	private int visibleNamePartLength=0;
	
	private int fontSize=12;
	private int textColor=0;
	private int groundColor=0;
	private int fontStyle=1;
	
	/**
	 * Each of the seven header fields must be followed by the delimiter, or substring receives -1
	 * and throws; a non-numeric bound throws NumberFormatException out of the constructor.
	 */
	public Macro(Logger logger, Misc misc, String comConfigLine)
	{
		actionForElement=new int[misc.getMacroLength()];
		nameOfElement=new String[misc.getMacroLength()];
		parameterValueOfElement=new String[misc.getMacroLength()];
		
		String tmp="";
		configString=comConfigLine;//remember for rebuild
		int i=0;
		int j=0;
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.type=tmp;
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.name=tmp;
		
		//hiding control
		if ( (name.length()>0) && ((name.charAt(0)=='~') )) {
			visible=false;
			name=name.substring(1);
		}
		// Only the text before the first '#' counts as visible: "Lamp#2" gives 4, and a name
		// without '#' counts in full.
		if((j=name.indexOf('#'))>=0){
			visibleNamePartLength=j;
		} else {
			visibleNamePartLength=name.length();
		}
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.bounds[0]=Integer.parseInt(tmp.trim());
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.bounds[1]=Integer.parseInt(tmp.trim());
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.bounds[2]=Integer.parseInt(tmp.trim());
		// The test looks at the first character of the third bound, so both "0" and "05" mark the
		// macro transparent, even though "05" parses to 5.
		if(tmp.trim().charAt(0)=='0') this.transparent=true;
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.bounds[3]=Integer.parseInt(tmp.trim());
		
		j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
		tmp=comConfigLine.substring(i,j);
		i=j+1;
		this.event=tmp;
		
		//initialize arrays
		int x=0;
		// Every slot starts as -10 with empty strings, so slots beyond the last token keep these
		// values.
		for(x=0; x<misc.getMacroLength(); x++) {
			actionForElement[x] = -10;//NA
			nameOfElement[x] = "";//NA
			parameterValueOfElement[x] = "";//NA
		}
		x=0;
		for(x=0; x<misc.getMacroLength(); x++) {
			j=comConfigLine.indexOf(misc.getGlobalDelimiter(),i);
			// indexOf gives -1 once no delimiter remains, which ends the element list early; only
			// tokens followed by a delimiter are read.
			if(j<=0) break;
			tmp=comConfigLine.substring(i,j);
			i=j+1;
			if (tmp.charAt(0)=='+') { actionForElement[x] = -1;//MS
				nameOfElement[x] = tmp.substring(1);
			}
			else if(tmp.charAt(0)=='-') { actionForElement[x] = -2;//CLR
				nameOfElement[x] = tmp.substring(1);
			}
			else if(tmp.charAt(0)=='=') { actionForElement[x] = -3;//key
				nameOfElement[x] = tmp.substring(1);
			}
			else if(tmp.charAt(0)=='~') { actionForElement[x] = -4;//IS
				nameOfElement[x] =tmp.substring(1);
			}
			//*** Extensions ***
			else if(tmp.charAt(0)=='#' && tmp.indexOf('#', 2)>=0 && tmp.indexOf('=',4)>=0) { //complicated button with parameter
				
				try{
					int lastEq = tmp.lastIndexOf('=');
					
					String nameEntryTemp = tmp.substring(0, lastEq);
					int lastHash = nameEntryTemp.lastIndexOf('#');
					
					nameOfElement[x] = tmp.substring(1, lastHash);
					String intEntryTemp = tmp.substring(lastHash+1, lastEq).trim();
					actionForElement[x] = Integer.parseInt(intEntryTemp);
					parameterValueOfElement[x] = tmp.substring(lastEq+1);
				} catch (Exception e) {
					// If the number does not parse, a name that was already stored stays, the
					// action remains -10 and the parameter stays empty; the error is only logged.
					logger.visualizeLog("Wrong syntax of possible parameter string: {"+tmp+"} for ["+name+"]. Exception: "+e);
				}
			}
			else                   {  actionForElement[x] = -9;//button 
				nameOfElement[x] = tmp;
			}
		}
		
		// everything after the next '#' is the comment
		j=comConfigLine.indexOf('#',i);
		// The search starts where element parsing stopped, so '#' characters in the event or in
		// element tokens are not taken as the start of the comment.
		if(j>0){
			comment=comConfigLine.substring(j+1);
		}
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * This returns the live array, so a caller's changes alter this macro; setBounds writes one
	 * position from 0 to 3.
	 */
	public int[] getBounds() {
		return bounds;
	}
	public void setBounds(int bounds,int pos) {
		this.bounds[pos] = bounds;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	/**
	 * The element arrays are also returned live, and their length was fixed by macroLength when
	 * the macro was built.
	 */
	public int[] getActionForElement() {
		return actionForElement;
	}
	public void setActionForElement(int actionForElement,int pos) {
		this.actionForElement[pos] = actionForElement;
	}
	public String[] getNameOfElement() {
		return nameOfElement;
	}
	public void setNameOfElement(String nameOfElement,int pos) {
		this.nameOfElement[pos] = nameOfElement;
	}
	public String[] getParameterValueOfElement() {
		return parameterValueOfElement;
	}
	public void setParameterValueOfElement(String parameterValueOfElement,int pos) {
		this.parameterValueOfElement[pos] = parameterValueOfElement;
	}
	public String getConfigString() {
		return configString;
	}
	public void setConfigString(String configString) {
		this.configString = configString;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public boolean isTransparent() {
		return transparent;
	}
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public int getVisibleNamePartLength() {
		return visibleNamePartLength;
	}
	public void setVisibleNamePartLength(int visibleNamePartLength) {
		this.visibleNamePartLength = visibleNamePartLength;
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public int getGroundColor() {
		return groundColor;
	}
	public void setGroundColor(int groundColor) {
		this.groundColor = groundColor;
	}
	public int getFontStyle() {
		return fontStyle;
	}
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}
	
}
