/*
 * Builds one screen element from a single configuration line and keeps what it parsed: type, name,
 * bounds, font, colours, priority, a target address with three ports, and for LL labels a pair of
 * search tags. The constructor walks the line with a moving position, splitting on the given
 * delimiter: six required fields, up to six optional ones, then a comment after '#'. Several
 * optional fields are kept as text and also read as a number for font size, colour or priority.
 * Everything is then exposed through plain accessors.
 */
package tellevik.mp3;

import java.net.InetAddress;

public class Tbttn {

	// Fields

	private String type = "";
	private String name = "";
	private int [] bounds = new int [4];
	private String name2 = "";
	private int fontSize = 12;
	private String path = "";
	private int textColor = 0;
	private String iPaSTxt = "";
	private int groundColor = 0;
	private int fontStyle = 1;
	private int priority = 100;
	/**
	 * Starts as the broadcast address passed to the constructor and is replaced only when the
	 * ninth field resolves; distinct from ip below, which only the LL branch sets.
	 */
	private InetAddress IP;
	private int audioSendingPort = 5555;
	private int controlSendingPort = 5556;
	private int statusReceivingLocalPort = 5557;
	private String configString = "";
	private String comment = "";
	private boolean transparent = false;
	
	private InetAddress ip = null; // specially for LL
	private String alias = ""; // specially for LL
	private String searchBeginningTag = ""; // specially for LL
	private String searchEndTag = ""; // specially for LL
	private boolean dynamicLabelFlag = false; // specially for LL
	
	private boolean visible = true;

	private int visibleNamePartLength = 0;
	
	//Constructors

	public Tbttn(Logger logger, Parameters pars, String config, InetAddress myBroadcastIp, char globalDelimiter) {
		// config must have a delimiter after each of type, name, X, Y, width and height, because a
		// missing one makes indexOf return -1 and substring throw; an optional field is taken only
		// when a delimiter follows it, so in "BT;Door;10;20;100;30;14" the trailing 14 is ignored
		// and fontSize stays 12.
		this.IP = myBroadcastIp;
		String value = "";
		configString = config;
		int pos = 0;
		int end = 0;
		
		// Type of Element
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		type = value;
		if(type.equals("LW") || type.equals("EW") || type.equals("TW") || type.equals("YW"))
			fontStyle = 0;
		
		// Name of Element
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		name = value;
		// A leading '~' hides the element and is stripped, so "~Gate#2" gives name "Gate#2",
		// visible false and visibleNamePartLength 4, the index of '#'.
		if(name.length() > 0 && name.charAt(0) == '~'){
			visible = false;
			name = name.substring(1);
		}
		if((end = name.indexOf('#')) >= 0)
				visibleNamePartLength = end;
		else
			visibleNamePartLength = name.length();
		// Specially for LL to filter Searchstring
		if(type.equals("LL")){
			if(name.length() > 0 && name.charAt(0) == '/'){ 
				dynamicLabelFlag = true;
				// A second '/' is required: with none, slash is -1 and substring throws. For
				// "/host/<temp>" the value is "host" and the search tag is "<temp>".
				int slash = name.indexOf('/', 1);
				value = name.substring(1, slash);
				if(!value.trim().equals("")){
					try{
						// Distinguish between an alias and IP
						int pointIndex = -1;
						// A value that pars.getPoint maps to an index above -1 becomes the alias;
						// otherwise it is resolved as a host, and a failed lookup also falls back
						// to alias, so a non-blank value always ends up in either alias or ip.
						try{ pointIndex = pars.getPoint(value); }catch(Exception exep){ pointIndex = -1; }
						if(pointIndex > -1){
							logger.visualizeLog("Not fixed item IP: [" + value + "] for LL ["+ name + "]. Used alias...");
							alias = value;
						}else
							ip = InetAddress.getByName(value);
					}catch(Exception exep){
						logger.visualizeLog("Not fixed item IP: [" + value + "] for LL ["+ name + "]. Possible alias...");
						alias = value;
					}
				}
				searchBeginningTag = name.substring(slash + 1);	
				// Only a tag beginning with '<' gets a closing form: "<temp>" gives "</temp>"; any
				// other tag leaves searchEndTag empty.
				if(searchBeginningTag.length() > 0 && searchBeginningTag.charAt(0) == '<')
					searchEndTag = "</" + searchBeginningTag.substring(1);
			}	
		}
					
		// Start of Position X
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		bounds[0] = Integer.parseInt(value.trim());

		// Start of Position Y
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		bounds[1] = Integer.parseInt(value.trim());

		// Size of Button X
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		bounds[2] = Integer.parseInt(value.trim());
		// Checked on the text, not the number, so "0" and also "050" (width 50) both mark the
		// element transparent.
		if(value.trim().charAt(0) == '0')
			transparent = true;

		// Size of Button Y
		end = config.indexOf(globalDelimiter, pos);
		value = config.substring(pos, end);
		pos = ++end;
		bounds[3] = Integer.parseInt(value.trim());
		
		// Now optional parameters.
		// Parameter Name2
		end = config.indexOf(globalDelimiter, pos);
		// end > 0 means the delimiter was found, since pos is already past the required fields;
		// once one optional field is missing, every later search from the same pos also fails.
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			name2 = value;
			// The text is kept in name2 and, when ICUtil.parse gives anything but -1, also becomes
			// the font size.
			int size = ICUtil.parse(value.trim());
			if(size != -1)
				fontSize = size;
		}
		
		// Parameter Path
		end = config.indexOf(globalDelimiter, pos);
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			path = value;
			// The same number sets both the text colour and the priority; otherwise priority stays
			// 100.
			int color = ICUtil.parse(value.trim());
			if(color != -1){
				textColor = color;
				priority = color;
			}
		}

		// Parameter IPaSTxt
		end = config.indexOf(globalDelimiter, pos);
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			iPaSTxt = value;
			if(!value.trim().equals("")){
				try{
					// A failed lookup is only logged and IP keeps its previous value; the same
					// text is then tried as a ground colour.
					IP = InetAddress.getByName(value);
				}catch(Exception exep){
					logger.visualizeLog("Possible wrong paging IP: [" + value + "] for audio.");
				}
			}
			int groundColorValue = ICUtil.parse(value.trim());
			if(groundColorValue != -1)
				groundColor = groundColorValue;
		}

		// Parameter Audio Sending Port
		end = config.indexOf(globalDelimiter, pos);
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			if(!value.trim().equals("")){
				try{
					// An unparsable port is logged and the default is kept (5555 audio, 5556
					// control, 5557 status).
					audioSendingPort = Integer.parseInt(value.trim());
				}catch(NumberFormatException exep){
					logger.visualizeLog("Possible wrong paging port: [" + value + "] for audio.");
				}
			}
		}

		// Parameter Control Sending Port
		end = config.indexOf(globalDelimiter, pos);
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			if(!value.trim().equals("")){
				try{
					controlSendingPort = Integer.parseInt(value.trim());
				}catch(Exception exep){
					logger.visualizeLog("Possible wrong paging port: [" + value + "] for control.");
				}
			}
		}

		// Parameter Status Receiving Local Port
		end = config.indexOf(globalDelimiter, pos);
		if(end > 0){
			value = config.substring(pos, end);
			pos = ++end;
			if(!value.trim().equals("")){
				try{
					statusReceivingLocalPort = Integer.parseInt(value.trim());
				}catch(NumberFormatException exep){
					logger.visualizeLog("Possible wrong paging port: [" + value + "] for status.");
				}
			}
		}

		// Comment
		end = config.indexOf('#', pos);
		if(end > 0)
			comment = config.substring(end + 1);
	}

	//Properties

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
	 * Returns the live array in X, Y, width, height order, so changes through it alter this
	 * element.
	 */
	public int [] getBounds() {
		return bounds;
	}

	/**
	 * pos indexes that array, so only 0 to 3 are accepted; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setBounds(int bound, int pos) {
		bounds[pos] = bound;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public String getIPaSTxt() {
		return iPaSTxt;
	}

	public void setIPaSTxt(String iPaSTxt) {
		this.iPaSTxt = iPaSTxt;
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public InetAddress getIP() {
		return IP;
	}

	public void setIP(InetAddress ip) {
		IP = ip;
	}

	public int getAudioSendingPort() {
		return audioSendingPort;
	}

	public void setAudioSendingPort(int audioSendingPort) {
		this.audioSendingPort = audioSendingPort;
	}

	public int getControlSendingPort() {
		return controlSendingPort;
	}

	public void setControlSendingPort(int controlSendingPort) {
		this.controlSendingPort = controlSendingPort;
	}

	public int getStatusReceivingLocalPort() {
		return statusReceivingLocalPort;
	}

	public void setStatusReceivingLocalPort(int statusReceivingLocalPort) {
		this.statusReceivingLocalPort = statusReceivingLocalPort;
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

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public InetAddress getIp() {
		return ip;
	}

	public void setIp(InetAddress ip) {
		this.ip = ip;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSearchEndTag() {
		return searchEndTag;
	}

	public void setSearchEndTag(String searchEndTag) {
		this.searchEndTag = searchEndTag;
	}

	public boolean isDynamicLabelFlag() {
		return dynamicLabelFlag;
	}

	public void setDynamicLabelFlag(boolean dynamicLabelFlag) {
		this.dynamicLabelFlag = dynamicLabelFlag;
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

	public String getSearchBeginningTag() {
		return searchBeginningTag;
	}

	public void setSearchBeginningTag(String searchBeginningTag) {
		this.searchBeginningTag = searchBeginningTag;
	}
}
