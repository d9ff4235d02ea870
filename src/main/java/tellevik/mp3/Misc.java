/*
 * Holds program-wide settings and runtime state: configuration file name, local and broadcast
 * addresses, the field delimiter and charset for configuration text, command port, event and
 * record counts, macro slot count and speaker volume. Macro reads the delimiter and macro length
 * while it parses, so both must be set before macros are built. Speaker volume moves between a 0
 * to 100 integer and the Port's VOLUME FloatControl, so setSpeakerPort has to run before
 * setSpeakerValue. The other members are accessors with defaults.
 */
package tellevik.mp3;

import java.awt.Color;
import java.net.InetAddress;
import java.nio.charset.Charset;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Port;

public class Misc
{
	private String configFile = "ICgraph.cfg"; // configuration file
	private final String version="V 2.0.2 2010/09/11";
	
	private InetAddress myIp;
	private InetAddress myBroadcastIp;
	private int myOwnOperatorPoint = -1;
	/**
	 * This holds the construction time until setEventTime replaces it.
	 */
	private long eventTime = System.currentTimeMillis();
	
	/**
	 * Macro parsing splits configuration lines on this character; a change affects only lines
	 * parsed afterwards.
	 */
	private char globalDelimiter=':';
	private String osCharSet="ISO-8859-1";
	private String keyCode="";
	private int commandPort = 12301;
	private int events=4;
	private int addRecords = 100;
	private long doubleClickTime = 500;
	
	private  String mapName="";
	
	private  String title="";
	private Color commandColor=null;
	 
	private  String icConfigString="";
	private  String icComment="";
	
	private  String password="";
	
	/**
	 * Because this is static, every Misc instance shares one speaker value, while each instance
	 * keeps its own port.
	 */
	private static int speakerValue=100; //0-100%
	private Port speakerPort;
	/**
	 * Sized from events at construction (4). setEvents does not resize it; setEventArray replaces it.
	 */
	private int [] eventArray=new int[events];
	
	/**
	 * volatile, so a value written on one thread is seen by other threads without locking.
	 */
	private volatile boolean  disconnectAll=false;
	/**
	 * Sets the array sizes for each Macro built afterwards; macros that already exist keep their
	 * length.
	 */
	private int macroLength=100;
	
	  public String getConfigFile() {
			return configFile;
		}
		public void setConfigFile(String configFile) {  
			this.configFile = configFile;
		}
		public String getVersion() {
			return version;
		}
		
		public InetAddress getMyBroadcastIp() {
			return myBroadcastIp;
		}
		public void setMyBroadcastIp(InetAddress myBroadcastIp) {
			this.myBroadcastIp = myBroadcastIp;
		}
		
		public int getMyOwnOperatorPoint() {
			return myOwnOperatorPoint;
		}
		public void setMyOwnOperatorPoint(int myOwnOperatorPoint) {
			this.myOwnOperatorPoint = myOwnOperatorPoint;
		}
		
		public String getOsCharSet() {
			return osCharSet;
		}
		public void setOsCharSet(String osCharSet) {
			// A null or unsupported name leaves the current charset unchanged, which is ISO-8859-1
			// unless a valid name was set earlier; only a warning is printed.
			if(osCharSet == null || !Charset.isSupported(osCharSet)){
				System.out.println("Misc.setOsCharSet() WARNING: charset "+osCharSet+" invalid: using default ISO-8859-1. Do not modify the configuration file or some characters might be corrupted.");
			} else {
				this.osCharSet = osCharSet;
			}
		}
		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		
		public int getEvents() {
			return events;
		}
		public void setEvents(int events) {
			this.events = events;
		}
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getIcComment() {
			return icComment;
		}
		public void setIcComment(String icComment) {
			this.icComment = icComment;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public int getSpeakerValue() {
			return speakerValue;
		}
	
		/**
		 * The value is divided by 100 for the control, so 75 becomes 0.75f; speakerPort must
		 * already be set, or this throws NullPointerException.
		 */
		public void setSpeakerValue(int value) {
			speakerValue=value;
			((FloatControl) speakerPort.getControl(FloatControl.Type.VOLUME)).setValue(speakerValue/100.0f);
		}
	
		public Port getSpeakerPort() {
			return speakerPort;
		}
		
		private boolean speakerVolumeUpdate=false;
		
		public boolean isSpeakerVolumeUpdate() {
			return speakerVolumeUpdate;
		}
		public void setSpeakerVolumeUpdate(boolean b) {
			this.speakerVolumeUpdate = b;
		}
		
		public void setSpeakerPort(Port speakerPort) {
			this.speakerPort = speakerPort;
			// Reads the port's current volume back as a percentage and truncates it, so 0.756f
			// gives 75.
			speakerValue=(int)((( (FloatControl)this.speakerPort.getControl(FloatControl.Type.VOLUME)).getValue())*100);
		}
		
		public int[] getEventArray() {
			return eventArray;
		}
		public void setEventArray(int[] eventArray) {
			// The array is replaced whole, and events is not updated to match its length.
			this.eventArray = eventArray;
		}
		
		public int getMacroLength() {
			return macroLength;
		}
		public void setMacroLength(int macroLength) {
			this.macroLength = macroLength;
		}
		public void setAddRecords(int addRecords){
			this.addRecords = addRecords;
		}
		public boolean isDisconnectAll() {
			return disconnectAll;
		}
		public void setDisconnectAll(boolean disconnectAll) {
			this.disconnectAll = disconnectAll;
		}
		
		public InetAddress getMyIp() {
			return myIp;
		}
		public void setMyIp(InetAddress myIp) {
			this.myIp = myIp;
		}
		public int getCommandPort() {
			return commandPort;
		}
		public void setCommandPort(int commandPort) {
			this.commandPort = commandPort;
		}
		
		public long getDoubleClickTime() {
			return doubleClickTime;
		}
		public void setDoubleClickTime(long doubleClickTime) {
			this.doubleClickTime = doubleClickTime;
		}
		public String getMapName() {
			return mapName;
		}
		public void setMapName(String mapName) {
			this.mapName = mapName;
		}
		
		public Color getCommandColor() {
			return commandColor;
		}
		public void setCommandColor(Color commandColor) {
			this.commandColor = commandColor;
		}
		public String getIcConfigString() {
			return icConfigString;
		}
		public void setIcConfigString(String icConfigString) {
			this.icConfigString = icConfigString;
		}
		public char getGlobalDelimiter() {
			return globalDelimiter;
		}
		public void setGlobalDelimiter(char globalDelimiter) {
			this.globalDelimiter = globalDelimiter;
		}
		public int getAddRecords() {
			return addRecords;
		}
		public long getEventTime() {
			return eventTime;
		}
		public void setEventTime(long eventTime) {
			this.eventTime = eventTime;
		}


}
