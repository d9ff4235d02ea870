/*
 * Parses one delimiter-separated configuration line into a message-button description: type, name,
 * four bounds, a command, a list of target address/port pairs, an optional sending period and a
 * trailing '#' comment. The constructor reads the line in one left-to-right pass with the cursor
 * i, so the fields must come in that order and each must end with the delimiter. Each target is
 * first looked up by name among the points held in the given Parameters and only then resolved by
 * DNS. The remaining members are plain accessors; font, colours and next sending time are not
 * parsed and keep their initial values until set.
 */
package tellevik.mp3;

import java.awt.Font;
import java.net.InetAddress;

public class Msg {
	private String type="";
	private String name="";
	private int bounds[];
	private String command="";
	private int items=0;
	/**
	 * ip, port and alias are parallel arrays of length items; for each index exactly one of ip
	 * (resolved address, alias "") or alias (text kept, ip null) is filled.
	 */
	private InetAddress ip[];
	private int port[];
	private String alias[];
	private boolean local=false;
	private String configString = "";
	private String comment = "";
	private boolean transp = false;
	/**
	 * Stays 0 when the line has no sending-period field or leaves it blank.
	 */
	private int sendingPeriod = 0;
	
	public Msg(Logger l, Parameters ini, char delim, int commandPort, String lin){
		int i = 0;
		int j = 0;
		int z = 0;
		String tmp="";
		bounds = new int[4];
		configString = lin;
		// Each step finds the next delimiter from cursor i, takes the text before it and moves i
		// past it; if a delimiter is missing, indexOf returns -1 and substring throws, so the
		// constructor fails instead of building a partial object.
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; type=tmp;
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; name=tmp;
		// The '~' is stripped before the '#' search, so "~Hall#2" gives name "Hall#2", visible
		// false and visible length 4.
		if (name.length() >0 ) if (name.charAt(0) == '~') {visible = false; name = name.substring(1);} // hidden MB name
		if ((j=name.indexOf('#'))>=0) setVisibleNamePartLength(j);  // visible part of MB name
		else setVisibleNamePartLength(name.length());
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; bounds[0]=Integer.parseInt(tmp.trim());
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; bounds[1]=Integer.parseInt(tmp.trim());
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; bounds[2]=Integer.parseInt(tmp.trim());
		// Any third bound whose text starts with '0', such as "0" or "040", sets transp; parseInt
		// has already rejected non-numeric text.
		if (tmp.trim().charAt(0) == '0') transp=true;
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; bounds[3]=Integer.parseInt(tmp.trim());
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; command=tmp;
		// The '>' stays in the stored command; it only sets local.
		if (command.length() >0 ) if (command.charAt(0) == '>') local = true;

		//counting objects in ","
		int size = 0;
		// Counts the delimiters left after the command, up to the '#' comment. Each pair uses two,
		// so an odd count means one extra field, the sending period. Example: "a;80;b;;5;" has 5
		// delimiters, giving items = 2 and a sending period of 5.
		z=j;
		int from = i;
		int commentStart = lin.indexOf('#',i); if (commentStart < 0) commentStart = lin.length();
		// Delimiters inside the comment are not counted because the scan stops at the first '#'
		// after the cursor.
		while ((z=lin.indexOf(delim,from)) > 0 && z < commentStart) {
			from=z+1;
			size++;
		}
		items=size/2;
		ip = new InetAddress[items];
		port = new int[items];
		alias = new String[items];
		
		for (z=0;z<items;z++){
			ip[z]=null;
			alias[z] = "";
			// The commandPort default is kept when the item's port field is blank.
			port[z]=commandPort;
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;
			try { 
				int pj = -1;
				// A lookup that throws counts as "not a point name", so the text then goes on to
				// DNS.
				try {pj = ini.getPoint(tmp);}// checking for alias name
				catch (Exception e) {pj = -1;}
				if (pj > -1) {
					l.visualizeLog("Not fixed item IP: ["+tmp+"] for MB ["+name+"]. Used alias...");
					alias[z] = tmp; // alias name found - not fixed item
				}
				else ip[z]=InetAddress.getByName(tmp); // fixed item
			}
			catch (Exception e) {
				// not alias or DNS name
				l.visualizeLog("Not fixed item IP: ["+tmp+"] for MB ["+name+"]. Possible alias...");
				// Text that is neither a point name nor resolvable by DNS is still kept as an
				// alias, so one bad target does not abort the constructor.
				alias[z] = tmp;
			}
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;
			// A non-numeric port throws out of the constructor, since this parse is outside the
			// try.
			if (!tmp.trim().equals("")) port[z]=Integer.parseInt(tmp.trim());
		}
		
		//sending period.
		
		if (size > items*2) {
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;
			if (!tmp.trim().equals("")) sendingPeriod=Integer.parseInt(tmp.trim());
		}

		
		// The search starts at the cursor, so a '#' inside the name is ignored; everything after
		// the first later '#' becomes the comment.
		j=lin.indexOf('#',i);if (j>0) comment = lin.substring(j+1);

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
	 * Returns the live array, so changes by the caller alter this object's bounds.
	 */
	public int[] getBounds() {
		return bounds;
	}
	public void setBounds(int[] bounds) {
		this.bounds = bounds;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public int getItems() {
		return items;
	}
	public void setItems(int items) {
		this.items = items;
	}
	public InetAddress[] getIp() {
		return ip;
	}
	public void setIp(InetAddress[] ip) {
		this.ip = ip;
	}
	public int[] getPort() {
		return port;
	}
	public void setPort(int[] port) {
		this.port = port;
	}
	public String[] getAlias() {
		return alias;
	}
	public void setAlias(String[] alias) {
		this.alias = alias;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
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

	public boolean isTransp() {
		return transp;
	}

	public void setTransp(boolean transp) {
		this.transp = transp;
	}

	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public long getNextSendingTime() {
		return nextSendingTime;
	}

	public void setNextSendingTime(long nextSendingTime) {
		this.nextSendingTime = nextSendingTime;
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

	/**
	 * Field initialisers run before the constructor body, so visible = true here does not undo the
	 * '~' handling in the constructor.
	 */
	private long nextSendingTime =0;
	private boolean visible = true;
	private int visibleNamePartLength = 0;
	private int fontSize = 12;
	private int textColor = 0;
	private int groundColor = 0;
	private int fontStyle = Font.BOLD;
	
	
}
