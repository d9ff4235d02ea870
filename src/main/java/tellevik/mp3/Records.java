/*
 * Holds the mutable state shared by recording and announcement playback: flags, a 10000-byte
 * record buffer, the current record file and its output stream, the record directory, two ring
 * streams and a few counters and markers. Nothing here does I/O. The class only stores references
 * that other code creates, fills and reads through the accessors, so whatever one caller puts in
 * through a setter is what every later getter call returns.
 */
package tellevik.mp3;

import tellevik.mp3.stream.RingInputStream;

import java.io.File;
import java.io.FileOutputStream;

public class Records{
	
	/**
	 * 12 bytes; there is no setter, so every instance keeps this value.
	 */
	private int rtpHdrLen = 0x0c;
	private char defaultPCMAudioFormat = 'P';
	
	private int currentRecords = 0;
	private boolean discoverGlobalFlag = false;
	private int recordCurrentPoint = -1;
	/**
	 * getRecordData returns this same array, so bytes written through it change the stored buffer;
	 * setRecordData swaps in a new array, and callers still holding the old reference keep writing
	 * to the old one.
	 */
	private byte [] recordData = new byte[10000];
	/**
	 * recordDir and recordDirName are separate values with separate setters; changing one does not
	 * update the other, so after a change through one setter the two can name different
	 * directories.
	 */
	private String recordDir = "./RECORDS/";
	private File recordDirName = new File("RECORDS");
	private File recordFile = null;
	private FileOutputStream recordFileData = null;
	private File[] recordFileList = null;
	private String recordFileName = "";
	private boolean recordFlag = false;
	/**
	 * Both ring streams are built with the argument 100000 when the Records object is created and
	 * are replaced only through their setters.
	 */
	private RingInputStream ringAnnouncement = new RingInputStream(100000);
	/**
	 * Public as well as reachable through getRingName and setRingName, so it can be written
	 * without the setter.
	 */
	public String ringName = "";
	private RingInputStream ringRecord = new RingInputStream(100000);
	private int voiceCurrentPoint = -1;
	private int voiceFlash = 0;
	private String wAVFile = "";
	private boolean realTalk = false;
	
	public Records(){}

	public boolean isDiscoverGlobalFlag() {
		return discoverGlobalFlag;
	}

	public void setDiscoverGlobalFlag(boolean discoverGlobalFlag) {
		this.discoverGlobalFlag = discoverGlobalFlag;
	}

	public boolean isRecordFlag() {
		return recordFlag;
	}

	public void setRecordFlag(boolean recordFlag) {
		this.recordFlag = recordFlag;
	}

	public File getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(File recordFile) {
		this.recordFile = recordFile;
	}

	public FileOutputStream getRecordFileData() {
		return recordFileData;
	}

	public void setRecordFileData(FileOutputStream recordFileData) {
		this.recordFileData = recordFileData;
	}

	public byte [] getRecordData() {
		return recordData;
	}

	public String getWAVFile() {
		return wAVFile;
	}

	public void setWAVFile(String file) {
		wAVFile = file;
	}

	public int getVoiceFlash() {
		return voiceFlash;
	}

	public void setVoiceFlash(int voiceFlash) {
		this.voiceFlash = voiceFlash;
	}

	public int getVoiceCurrentPoint() {
		return voiceCurrentPoint;
	}

	public void setVoiceCurrentPoint(int voiceCurrentPoint) {
		this.voiceCurrentPoint = voiceCurrentPoint;
	}
	
	public boolean isRealTalk() {
		return realTalk;
	}

	public synchronized void setRealTalk(boolean realTalk) {
		this.realTalk = realTalk;
	}

	public RingInputStream getRingAnnouncement() {
		return ringAnnouncement;
	}

	public RingInputStream getRingRecord() {
		return ringRecord;
	}

	public int getRtpHdrLen() {
		return rtpHdrLen;
	}

	public void setCurrentRecords(int currentRecords) {
		this.currentRecords = currentRecords;
	}

	public int getCurrentRecords() {
		return currentRecords;
	}

	public String getRecordDir() {
		return recordDir;
	}

	public void setRecordDir(String recordDir) {
		this.recordDir = recordDir;
	}

	public File getRecordDirName() {
		return recordDirName;
	}

	public void setRecordDirName(File recordDirName) {
		this.recordDirName = recordDirName;
	}

	public File[] getRecordFileList() {
		return recordFileList;
	}

	public void setRecordFileList(File[] recordFileList) {
		this.recordFileList = recordFileList;
	}

	public String getRecordFileName() {
		return recordFileName;
	}

	public void setRecordFileName(String recordFileName) {
		this.recordFileName = recordFileName;
	}

	public String getRingName() {
		return ringName;
	}

	public void setRingName(String ringName) {
		this.ringName = ringName;
	}

	public void setRecordData(byte [] recordData) {
		this.recordData = recordData;
	}

	public void setRingAnnouncement(RingInputStream ringAnnouncement) {
		this.ringAnnouncement = ringAnnouncement;
	}

	public void setRingRecord(RingInputStream ringRecord) {
		this.ringRecord = ringRecord;
	}

	public char getDefaultPCMAudioFormat() {
		return defaultPCMAudioFormat;
	}

	public void setDefaultPCMAudioFormat(char defaultPCMAudioFormat) {
		this.defaultPCMAudioFormat = defaultPCMAudioFormat;
	}
	
}
