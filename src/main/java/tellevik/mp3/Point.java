/*
 * Parses one configuration line into a point: type, a name with optional markers, four bounds,
 * address/port pairs, an optional ring field and a '#' comment. It then carries the point's
 * runtime status flags and timestamps through accessors. Parsing is one cursor pass in the same
 * layout as the message lines, and each field must end with the delimiter. Item addresses are
 * looked up first among points stored in Parameters below index pj and then by DNS. Any item left
 * without an address sets the discover flag both here and in Records. The ipJ array records how
 * each item was resolved for Parameters.pointIP.
 */
package tellevik.mp3;

import java.awt.Font;
import java.net.InetAddress;

public class Point {
	private String type="";
	private String name="";
	private int[] bounds = new int[4];
	private int items=0;
	private InetAddress ip[] = null;
	private int port[] = null;
	/**
	 * -1 means not an alias (default or failed), -2 a blank address on a single-item point, -3 a
	 * single-item point resolved by DNS, and a value of 0 or more the index of the referenced
	 * point.
	 */
	private int ipJ[] = null;
	private boolean active=false;
	private boolean justActive=false;
	private boolean force=false;
	private boolean busy = false;
	private boolean ringed = false;
	private boolean talk = false;
	private boolean voiced = false;
	private boolean operatorPoint = false;
	private boolean discover = false;
	private boolean transparent = false;
	private String ringFileName;
	/**
	 * 0 means the ring field had no prefix or was absent, 1 a '+' prefix, 2 a '-' prefix.
	 */
	private int ringAction = 0;
	private long lastRing = 0;
	private long lastClick = 0;
	private long lastEvent = 0;
	private long lastDiscoverReply = 0;
	
	private String tableName="";
	private String configString = "";
	private String comment = "";
	private boolean visible = true;
	private int id = 0;
	private int visibleNamePartLength = 0;
	private int fontSize = 12;
	private int textColor = 0;
	private int groundColor = 0;
	private int fontStyle = Font.BOLD;
	private Logger logger;
	
	/**
	 * pj is the index this point will occupy, so only earlier points can be aliased; rF is the
	 * default ring file and lclPort the default item port.
	 */
	public Point(Logger l, Records rec, Parameters ini, String lin, int pj, String rF, char delim, int lclPort){
		logger = l;
		setRingFileName(rF);
		int i = 0;
		int j = 0;
		int z = 0;
		String tmp="";
		setConfigString(lin);
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setType(tmp);
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setName(tmp);
		// Because '~' is checked before '*', "~*Desk" gives a hidden operator point, while
		// "*~Desk" leaves '~' in the name.
		if (getName().length() >0 ) if (getName().charAt(0) == '~') {setVisible(false); setName(getName().substring(1));} // hidden Point name
		if (getName().length() >0 ) if (getName().charAt(0) == '*') {setOperatorPoint(true); setName(getName().substring(1));} // operator point name
		if ((j=getName().indexOf('#'))>=0) setVisibleNamePartLength(j); // visible part of point name
		else setVisibleNamePartLength(getName().length());
		// The id is the text after the first '=' up to the end of the name: "Desk=12" gives 12,
		// while "Desk=12#a" fails to parse, prints the trace and leaves id 0. The name itself
		// keeps the "=12".
		if ((j=getName().indexOf('='))>=0) {
			try{
				setId(Integer.parseInt(getName().substring(j+1).trim()));
			}
			catch (Exception err){err.printStackTrace(System.out);}
		}
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setBounds(Integer.parseInt(tmp.trim()),0);
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setBounds(Integer.parseInt(tmp.trim()),1);
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setBounds(Integer.parseInt(tmp.trim()),2);
		// A third bound whose text starts with '0' marks the point transparent.
		if (tmp.trim().charAt(0) == '0') setTransparent(true);
		j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1; setBounds(Integer.parseInt(tmp.trim()),3);
		
		//counting objects in ","
		int size = 0;
		// Counts the delimiters left after the bounds, up to the '#' comment. Each pair uses two,
		// so an odd count means one extra field, the ring field.
		z=j;
		int from = i;
		int commentStart = lin.indexOf('#',i); if (commentStart < 0) commentStart = lin.length();
		// Delimiters after the first '#' belong to the comment and are not counted; an odd count
		// leaves one extra field for the ring.
		while ((z=lin.indexOf(delim,from)) > 0 && z < commentStart) {
			from=z+1;
			size++;
		}
		setItems(size/2);
		ip = new InetAddress[getItems()];
		port = new int[getItems()];
		ipJ =  new int[getItems()];
		for (z=0; z<getItems(); z++){
			setIp(null,z);
			setPort(lclPort,z);
			setIpJ(-1,z);
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;  
			// Only a single-item point treats a blank address as dynamic; with more items, blank
			// text goes through the alias lookup and DNS like any other.
			if ( tmp.trim().equals("") && ( getItems() == 1 )){ // possible dynamic IP
				logger.visualizeLog("possible dynamic IP for ["+name+"]");
				setIpJ(-2,z);
			}
			else if ((getIpJ()[z] = ini.getPoint(tmp, pj))>-1)  {setIp(ini.getPointsParam(ipJ[z]).ip[0],z);}
			else {
				try {
					InetAddress ia = InetAddress.getByName(tmp);
					setIp(ia,z);
					// The -3 marker is kept only for single-item points; DNS-resolved items of
					// multi-item points stay -1.
					if (getItems() == 1) setIpJ(-3,z); 
					}
				catch (Exception e) {logger.visualizeLog("Wrong item IP or DNS name or alias name: {"+tmp+"} for ["+getName()+"]");
				}
			}
			// A blank address, a DNS failure or an alias whose target has no address all leave
			// null here and trigger discovery.
			if (getIp()[z] == null) {
				setDiscover(true);
				rec.setDiscoverGlobalFlag(true);
			}
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;
			// An explicit port wins; otherwise an alias takes its target's first port, and any
			// other item keeps lclPort.
			if (tmp.trim().compareTo("") != 0) setPort(Integer.parseInt(tmp.trim()),z);
			else if (getIpJ()[z] > -1) setPort(ini.getPointsParam(getIpJ()[z]).getPort()[0],z);
		}
		if (size > getItems()*2) {
			j=lin.indexOf(delim,i); tmp=lin.substring(i,j); i=j+1;
			// The prefix is stripped from the stored file name; with no ring field, rF stays the
			// file and ringAction stays 0.
			if (tmp.startsWith("+")) {setRingAction(1); setRingFileName(tmp.substring(1)); }
			else if (tmp.startsWith("-")) {setRingAction(2); setRingFileName(tmp.substring(1)); }
			else setRingFileName(tmp);
		}
		
		// The search starts past the cursor, so a '#' in the name is ignored here.
		j=lin.indexOf('#',i);if (j>0) setComment(lin.substring(j+1));
	}

	public String getType() {return type;}
	public void setType(String type) {this.type = type;}
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public int[] getBounds() {return bounds;}
	/**
	 * Writes one slot of the fixed four-element array; pos must be 0 to 3.
	 */
	public void setBounds(int bounds, int pos) {this.bounds[pos] = bounds;}
	public int getItems() {return items;}
	public void setItems(int items) {this.items = items;}
	public InetAddress[] getIp() {return ip;}
	public void setIp(InetAddress ip, int pos) {this.ip[pos] = ip;}
	public int[] getPort() {return port;}
	public void setPort(int port, int pos) {this.port[pos] = port;}
	public int[] getIpJ() {return ipJ;}
	/**
	 * Only the constructor sets the markers, so ipJ stays as parsed.
	 */
	private void setIpJ(int ipJ, int pos) {this.ipJ[pos] = ipJ;}
	public boolean isActive() {return active;}
	public void setActive(boolean active) {this.active = active;}
	public boolean isJustActive() {return justActive;}
	public void setJustActive(boolean justActive) {this.justActive = justActive;}
	public boolean isForce() {return force;}
	public void setForce(boolean force) {this.force = force;}
	public boolean isBusy() {return busy;}
	public void setBusy(boolean busy) {this.busy = busy;}
	public boolean isRinged() {return ringed;}
	public void setRinged(boolean ringed) {this.ringed = ringed;}
	public boolean isTalk() {return talk;}
	public void setTalk(boolean talk) {this.talk = talk;}
	public boolean isVoiced() {return voiced;}
	public void setVoiced(boolean voiced) {this.voiced = voiced;}
	public boolean isOperatorPoint() {return operatorPoint;}
	public void setOperatorPoint(boolean operatorPoint) {this.operatorPoint = operatorPoint;}
	public boolean isDiscover() {return discover;}
	public void setDiscover(boolean discover) {this.discover = discover;}
	public boolean isTransparent() {return transparent;}
	public void setTransparent(boolean transparent) {this.transparent = transparent;}

	public String getRingFileName() {
		return ringFileName;
	}

	public void setRingFileName(String ringFileName) {
		this.ringFileName = ringFileName;
	}

	public int getRingAction() {
		return ringAction;
	}

	public void setRingAction(int ringAction) {
		this.ringAction = ringAction;
	}

	public long getLastRing() {
		return lastRing;
	}

	public void setLastRing(long lastRing) {
		this.lastRing = lastRing;
	}

	public long getLastClick() {
		return lastClick;
	}

	public void setLastClick(long lastClick) {
		this.lastClick = lastClick;
	}

	public long getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(long lastEvent) {
		this.lastEvent = lastEvent;
	}

	public long getLastDiscoverReply() {
		return lastDiscoverReply;
	}

	public void setLastDiscoverReply(long lastDiscoverReply) {
		this.lastDiscoverReply = lastDiscoverReply;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
