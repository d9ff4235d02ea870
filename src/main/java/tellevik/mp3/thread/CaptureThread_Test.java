/*
 * Captures microphone audio on a daemon thread and sends it over UDP to the active points or to
 * the paging group. Each pass of run() reads one buffer from the capture line, optionally mutes it
 * or swaps in announcement audio, and may write it to a mono or stereo MP3 recording. It then
 * encodes the buffer for the default format: raw PCM, G.711 through pCM2xLAW, or MP3 through a
 * streaming encoder chain. Finally it optionally wraps the data in RTP headers and hands it to
 * sendUDP. TestSockets owns the sockets and the single shared audio packet that every sending step
 * fills and sends.
 */
package tellevik.mp3.thread;

import tellevik.mp3.AudioFormats;
import tellevik.mp3.Parameters;
import tellevik.mp3.Point;
import tellevik.mp3.Records;
import tellevik.mp3.Tbttn;
import tellevik.mp3.stream.RingInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class CaptureThread_Test extends Thread {
  
  /**
   * Scratch output shared by the encoders, the stereo interleaver and the RTP peek. pCM2xLAW
   * leaves its result here, which is why run() sends tmpbuf rather than tempBuffer after encoding.
   */
  private byte[] tmpbuf;
  private AudioInputStream audioInputStream = null;
  private AudioInputStream recordAudioInputStream = null;
  private AudioFormat audioFormat = null;
  private boolean pcmF = false;
  /**
   * Holds PCM waiting for the MP3 encoder chain in pCM2xLAW, which reads from it on demand.
   */
  private RingInputStream ringInputStreamPcm = new RingInputStream(10000);
  /**
   * Holds encoded MP3 bytes until run() can cut them into whole frames for RTP.
   */
  private RingInputStream ringInputStreamRtp = new RingInputStream(10000);
  /**
   * Cleared after the first page send, so only that first packet goes out with the changed header
   * bit.
   */
  private boolean pageJustStarted = true;
  
  private Parameters pars;
  private AudioFormats forms;
  private Records recs;
  private TestSockets socks;
  
  /**
   * Static switches shared by every instance; run() keeps looping while voiceMode or pageMode is
   * set.
   */
  private static boolean pageMode = false;
  private static boolean voiceMode = true;
  private static boolean recordMode = false;
  private static boolean muteMode = false;
  private static boolean announcementMode = false;
  private static InetAddress ip;
  private static int port = 8080;
  private static int operatorPoint = 0;
  
  public static RecorderIndexes recorderIndex;
  
  static {
    try {
      ip = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    recorderIndex = new RecorderIndexes();
  }
  
  /**
   * Shared indices for the stereo recorder: recordBegin and recordEnd bound unread bytes in
   * recs.getRecordData(), read as a ring. recordCurrentPoint is the talking point's index, with -1
   * meaning none.
   */
  public static class RecorderIndexes {
    public int recordBegin = 0;
    public int recordEnd = 0;
    public int recordCurrentPoint = -1;
  }
  
  public CaptureThread_Test(Parameters pars, AudioFormats forms, Records recs, TestSockets socks) {
    this.pars = pars;
    this.forms = forms;
    this.recs = recs;
    this.socks = socks;
    // The cast applies to the quotient before the multiply. At 22050 Hz, (int)(2.756) = 2, so
    // tmpbuf gets 2800 bytes.
    tmpbuf = new byte[(int) (forms.getRate() / 8000) * 1400];
    // As a daemon, the thread does not keep the JVM alive on its own.
    setDaemon(true);
  }
  
  /**
   * Builds a 22050 Hz setup with format 'M', opens the sockets and starts the thread; the endless
   * loop keeps the JVM running because the capture thread is a daemon.
   */
  public static void main(String[] args) {
    Parameters p = new Parameters();
    AudioFormats f = new AudioFormats();
    f.setRate(22050.0f);
    f.init();
    f.captureInit('M');
    Records r = new Records();
    r.setDefaultPCMAudioFormat('M');
    TestSockets s = new TestSockets(p);
    s.uDPConnect();
    CaptureThread_Test t = new CaptureThread_Test(p, f, r, s);
    t.start();
    for(;;) {
      
    }
  }
  
  public void run() {
    
    byte[] tempBuffer = null;
    
    // Buffer size scales with the integer rate ratio. At 22050 Hz with 'M' this is 2 * 640 = 1280
    // bytes, and for 'P' or 'F' it is 640 bytes.
    if (recs.getDefaultPCMAudioFormat() == 'P' || recs.getDefaultPCMAudioFormat() == 'F') {
      tempBuffer = new byte[(int) (forms.getRate() / 8000) * 640 / 2];
    } else {
      // read 8000Hz MONO PCMU or PCMA
      tempBuffer = new byte[(int) (forms.getRate() / 8000) * 640];
    }
    short rtp_seq = 0;
    int counter = 0;
    int int_mp3_hdr = 0;
    // 0x8000 sets the RTP version field to 2 in the first byte, and the payload type from forms
    // goes in the second byte.
    short rtp_hdr = (short) (0x8000 + forms.getPayload());
    int duration = 0;
    // Chooses the RTP timestamp step per MP3 frame and the 4-byte frame header that nextMP3Hdr
    // searches for. Any other rate leaves both at 0.
    if (forms.getRate() == 48000.0f) {
      duration = 2160;
      int_mp3_hdr = -301888;
    }
    if (forms.getRate() == 24000.0f) {
      duration = 2160;
      int_mp3_hdr = -826176;
    }
    if (forms.getRate() == 32000.0f) {
      duration = 3240;
      int_mp3_hdr = -313152;
    }
    if (forms.getRate() == 16000.0f) {
      duration = 3240;
      int_mp3_hdr = -833344;
    }
    
    if (forms.getRate() == 44100.0f) {
      duration = 2351;
      int_mp3_hdr = -306496;
    }
    if (forms.getRate() == 22050.0f) {
      duration = 2351;
      int_mp3_hdr = -830784;
    }
    int cnt = 0;
    
    // Flags points that are already active as just active, so the first packet each one receives
    // goes through the header change in sendUDP.
    for (int j = 0; j < pars.getPointSize(); j++) {
      if (pars.getPointsParam(j).isActive()) {
        pars.getPointsParam(j).setJustActive(true);
      } else {
        pars.getPointsParam(j).setJustActive(false);
      }
    }
    
    try {
      if (pageMode) {
        socks.sendBARPCommand(3, 0, port, true, operatorPoint, forms);
      }
      
      while (voiceMode || pageMode) {
        // Polls every 10 ms and reads only when a whole buffer is waiting. TargetDataLine.read
        // therefore returns at once with a full buffer.
        Thread.sleep(10L);
        
        if (forms.getTargetDataLine() == null) {
          System.out.println(
              "targetDataline in AudioFormats is null: AudioFormats has been modified between captureInit() and this call.");
          return;
        }
        // Prints a trace line for every buffer read.
        if (forms.getTargetDataLine().available() >= tempBuffer.length) {
          System.out.println("CaptureThread_Test.run()");
          cnt = 0;
          cnt = forms.getTargetDataLine().read(tempBuffer, 0, tempBuffer.length);
          
          // Zeros the captured samples but still sends them, so receivers keep getting a stream of
          // silence.
          if (muteMode) {
            for (int i = 0; i < cnt; i++) {
              tempBuffer[i] = 0;
            }
          }
          
          if (cnt > 0 && announcementMode) {
            // Announcement audio replaces the microphone data only when its ring holds more than
            // one full buffer. Otherwise the captured audio goes out unchanged.
            if (recs.getRingAnnouncement().available() > tempBuffer.length) {
              cnt = recs.getRingAnnouncement().read(tempBuffer);
            }
          }
          
          if (recs.getDefaultPCMAudioFormat() != 'M') {
            if (recs.isRealTalk()) {
              if (recordMode) {
                if (recs.getRecordFile() != null) {
                  // stereo recording: microphone and remote side interleaved
                  if (pars.getPointsParam(recorderIndex.recordCurrentPoint).getIpJ()[0] < -1) {
                    for (int i = 0; i < cnt; i += 2) {
                      
                      tmpbuf[2 * i] = tempBuffer[i + 1];
                      tmpbuf[2 * i + 1] = tempBuffer[i];
                      // When the remote ring is empty (begin equals end), the right channel gets
                      // silence. Otherwise two bytes are taken and recordBegin wraps at the data
                      // length.
                      if (recorderIndex.recordBegin != recorderIndex.recordEnd) {
                        
                        tmpbuf[2 * i + 3] = recs.getRecordData()[recorderIndex.recordBegin++];
                        tmpbuf[2 * i + 2] = recs.getRecordData()[recorderIndex.recordBegin++];
                        recorderIndex.recordBegin %= recs.getRecordData().length;
                      } else {
                        
                        tmpbuf[2 * i + 3] = 0;
                        tmpbuf[2 * i + 2] = 0;
                      }
                    }
                    // In any other case the captured buffer is recorded as mono MP3.
                    recordMP3S(tmpbuf, cnt * 2);
                  } else {
                    recordMP3M(tempBuffer, cnt);
                  }
                }
              }
              
            }
              
          }
          if (cnt > 0) {
            if (recs.getDefaultPCMAudioFormat() == 'P' || recs.getDefaultPCMAudioFormat() == 'F') {
              
              // 'P' and 'F' send the captured PCM as is.
              socks.setAnnucicomSendingAudioPacketData(tempBuffer, cnt);
            } else {
              // pCM2xLAW returns the encoded byte count and leaves the bytes in tmpbuf. For 'M'
              // the count can be 0 until the encoder chain has output.
              cnt = pCM2xLAW(recs.getDefaultPCMAudioFormat(), tempBuffer, cnt);
              
              socks.setAnnucicomSendingAudioPacketData(tmpbuf, cnt);
            }
            
            // With RTP, MP3 is split at frame headers, while other formats get a single header
            // added by addHeader.
            if (socks.getDefaultUDPProtocol() == 'R') {
              if (recs.getDefaultPCMAudioFormat() == 'M') {
                // Following the InputStream mark/reset contract, this peeks at the buffered MP3
                // bytes. Only the skip after each complete frame consumes them, so a trailing
                // partial frame waits for the next pass.
                ringInputStreamRtp.mark(tmpbuf.length);
                int buf_len = ringInputStreamRtp.read(tmpbuf);
                ringInputStreamRtp.reset();
                cnt = 0;
                int old_mp3 = 0;
                int cur_mp3 = 0;
                int rtp_len;
                // one RTP packet per complete MP3 frame
                while ((cur_mp3 = nextMP3Hdr(tmpbuf, buf_len, old_mp3, int_mp3_hdr)) > 0) {
                  cnt = cur_mp3 - old_mp3;
                  ringInputStreamRtp.skip(cnt);
                  rtp_seq++;
                  // The timestamp advances by one frame's duration per packet. The short sequence
                  // number and the int timestamp wrap exactly as the 16-bit and 32-bit RTP fields
                  // do.
                  counter += duration;
                  rtp_len = 16 + cnt;
                  byte[] rtp_data = new byte[rtp_len];
                  ByteBuffer.wrap(tmpbuf, old_mp3, cnt).get(rtp_data, 16, cnt);
                  // 16-byte header: the version and payload type at 0, the sequence number at 2,
                  // the timestamp at 4 and a fixed 32-bit value at 8. Bytes 12 to 15 stay zero.
                  ByteBuffer.wrap(rtp_data).putShort(0, rtp_hdr)
                      .putShort(2, rtp_seq).putInt(4, counter).putInt(8, 1095446836);
                  old_mp3 = cur_mp3;
                  socks.setAnnucicomSendingAudioPacketData(rtp_data, rtp_len);
                  sendUDP();
                }
              } else {
                rtp_seq++;
                if (recs.getDefaultPCMAudioFormat() == 'P'
                    || recs.getDefaultPCMAudioFormat() == 'F') {
                  // The timestamp counts samples: two bytes each for 16-bit PCM, one byte each for
                  // G.711.
                  counter += cnt / 2;
                } else {
                  counter += cnt;
                }
                int rtpHdrLen = recs.getRtpHdrLen();
                socks.addHeader(rtp_seq, counter, rtp_hdr, cnt, rtpHdrLen);
                sendUDP();
              }
            } else {
              sendUDP();
            }
          }
        }
      }
      // Once both modes are off, this ends real talk, drops the buffered PCM and RTP data, and
      // sends "<TALK->" for each point still marked as talking before closing the capture line.
      if (recs.isRealTalk()) {
        recs.setRealTalk(false);
        pcmF = false;
        ringInputStreamPcm.drop();
        ringInputStreamRtp.drop();
        System.out.println("stopped Real Talk with all points by Voice/Page button");
        CaptureThread.recorderIndex.recordCurrentPoint = -1;
        if (recordMode) {
          System.out.println("CaptureThread_Test.run() cgraph.closeRecordFile()");
        }
        for (int j = 0; j < pars.getPointSize(); j++) {
          if (pars.getPointsParam(j).isTalk()) {
            pars.getPointsParam(j).setTalk(false);
            pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
            System.out.println("CaptureThread_Test.run() cgraph.setRedraw(true)");
            socks.commandOperatorSend("<TALK->", (byte) j, -1, operatorPoint);
          }
        }
      }
      forms.closeTargetDataLine();
    } catch (Exception e) {
      System.out.println("capture thread: " + e);
      e.printStackTrace(System.out);
    }
  }
  
  /**
   * Sends the packet already prepared in socks. In voice mode it goes to every eligible point and
   * tracks talk start and stop per point; in page mode it goes to the paging group. Exceptions are
   * caught and printed here, including the RuntimeException that sendPageAudio rethrows.
   */
  private void sendUDP() {
    boolean real_talk = false;
    boolean talk;
    System.out.println("CaptureThread_Test.sendUDP()");
    try {
      if (voiceMode) {
        for (int j = 0; j < pars.getPointSize(); j++) {
          talk = false;
          // Active points that are busy or forced get nothing on this pass, and their talk state
          // drops to false.
          if (pars.getPointsParam(j).isActive() && !pars.getPointsParam(j).isBusy()
              && !pars.getPointsParam(j).isForce()) {
            if (pars.getPointsParam(j).isJustActive()) {
              pars.getPointsParam(j).setJustActive(false);
              // For the first packet after a point becomes active, RTP mode sets the header bit
              // and then clears it right away. The shared packet data is therefore back to normal
              // for the following points.
              if (socks.getDefaultUDPProtocol() == 'R') {
                socks.changeAnnuncicomHeader();
                talk = sendUDPPoint(j);
                socks.changeAnnuncicomHeaderBack();
              } else {
                talk = sendUDPPoint(j);
              }
            } else {
              talk = sendUDPPoint(j);
            }
          }
          if (talk) {
            real_talk = true;
          }
          // Acts only on a change. A start stores the point index and sends "<TALK+>" to the
          // operator points.
          if (pars.getPointsParam(j).isTalk() != talk) {
            pars.getPointsParam(j).setTalk(talk);
            if (pars.getPointsParam(j).isTalk()) {
              System.out.println("started Real Talk with [" + pars.getPointsParam(j).getName()
                  + "]");
              CaptureThread.recorderIndex.recordCurrentPoint = j;
              pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
              System.out.println("CaptureThread_Test.run() cgraph.setRedraw(true)");
              socks.commandOperatorSend("<TALK+>", (byte) j, -1, operatorPoint);
              
              if (recordMode) {
                System.out.println("CaptureThread_Test.run() cgraph.openRecordFile()");
                
              }
            } else {
              // A stop sleeps 400 ms on this capture thread and then checks again. If the point is
              // active again, talk stays true, so brief drops do not send "<TALK->".
              Thread.sleep(400);
              if (pars.getPointsParam(j).isActive()) {
                pars.getPointsParam(j).setTalk(true);
              } else {
                System.out.println("stopped Real Talk with [" + pars.getPointsParam(j).getName()
                    + "] by Point button");
                CaptureThread.recorderIndex.recordCurrentPoint = -1;
                pars.getPointsParam(j).setLastClick(System.currentTimeMillis());
                System.out.println("CaptureThread_Test.run() cgraph.setRedraw(true)");
                socks.commandOperatorSend("<TALK->", (byte) j, -1, operatorPoint);
                if (recordMode) {
                  System.out.println("CaptureThread_Test.run() cgraph.closeRecordFile()");
                }
              }
            }
          }
        }
        // The real-talk flag is updated here only when paging is off.
        if (!pageMode) {
          recs.setRealTalk(real_talk);
        }
      } else if (pageMode) {
        real_talk = true;
        if (pageJustStarted) {
          pageJustStarted = false;
          if (socks.getDefaultUDPProtocol() == 'R') {
            socks.changeAnnuncicomHeader();
            sendPageAudio();
            socks.changeAnnuncicomHeaderBack();
          } else {
            sendPageAudio();
          }
        } else {
          sendPageAudio();
        }
        if (!voiceMode) {
          recs.setRealTalk(real_talk);
        }
      }
    } catch (Exception e) {
      System.out.println("error with sending udp: " + e);
      e.printStackTrace(System.out);
    }
  }
  
  /**
   * Sends the current packet to each address and port pair of point j, skipping pairs whose
   * address resolves to null. Returns true if at least one send was made. An exception stops the
   * remaining pairs and is only logged.
   */
  private boolean sendUDPPoint(int j) {
    boolean tlk = false;
    try {
      for (int z = 0; z < pars.getPointsParam(j).getItems(); z++) {
        InetAddress ia;
        if ((ia = pars.pointIP(j, z)) != null) {
          socks.sendVoice(ia, pars.getPointsParam(j).getPort()[z]);
          tlk = true;
        }
      }
    } catch (Exception e) {
      System.out.println("error with sending udp to point " + j + ": " + e);
    }
    return tlk;
  }
  
  private void sendPageAudio() {
    try {
      // An IOException loses only this packet. A RuntimeException is printed and rethrown to
      // sendUDP.
      socks.sendPageAudio(ip, port);
    } catch (IOException e) {
      System.out.println("error with sending page audio: " + e);
    } catch (RuntimeException e2) {
      System.out.println("unexpected error while sending page audio: " + e2);
      e2.printStackTrace(System.out);
      throw e2;
    }
  }
  
  /**
   * Searches for the 4-byte big-endian value mp3_hdr, starting 4 bytes after st so the header at
   * st itself is not matched again. Returns its offset, or 0 when none is found. 0 cannot be a
   * real match because every match is at least st + 4.
   */
  private int nextMP3Hdr(byte[] data, int len, int st, int mp3_hdr) {
    ByteBuffer bb = ByteBuffer.wrap(data);
    for (int i = st + 4; i < len - 4; i++) {
      if (bb.getInt(i) == mp3_hdr) {
        return i;
      }
    }
    return 0;
  }
  
  /**
   * Encodes len bytes of PCM into tmpbuf and returns the byte count. 'M' feeds a streaming MP3
   * chain, and any other format is converted in one step to u-law, or A-law for 'A'.
   */
  private int pCM2xLAW(char format, byte[] data, int len) {
    int sz = 0;
    if (format == 'M') {
      try {
        ringInputStreamPcm.write(data, 0, len);
        // The chain from signed PCM to little-endian PCM to MP3 is built once the ring holds more
        // than one buffer. It is then reused through pcmF.
        if (!pcmF && ringInputStreamPcm.available() > len) {
          audioInputStream =
              new AudioInputStream(ringInputStreamPcm, forms.getPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
          audioInputStream =
              AudioSystem.getAudioInputStream(forms.getLittleEndianPCMSIGNEDAudioFormat(), audioInputStream);
          audioInputStream =
              AudioSystem.getAudioInputStream(forms.getMP3AudioFormat(), audioInputStream);
          pcmF = true;
        }
        if (pcmF) {
          sz = audioInputStream.read(tmpbuf);
          
          // MP3 output goes straight into the record file while real talk and recording are on.
          if (sz > 0 && recs.isRealTalk() && recordMode) {
            if (recs.getRecordFile() != null) {
              recs.getRecordFileData().write(tmpbuf, 0, sz);
            }
          }
          
          if (socks.getDefaultUDPProtocol() == 'R') {
            ringInputStreamRtp.write(tmpbuf, 0, sz);
          }
        }
      } catch (Exception e) {
        e.printStackTrace(System.out);
        System.out.println("pcm->mp3 error: " + e.getMessage());
        pcmF = false;
        ringInputStreamPcm.drop();
        ringInputStreamRtp.drop();
        sz = 0;
      }
      // A read of 0 or less also resets pcmF, so the chain is rebuilt on a later call.
      if (pcmF && sz <= 0) {
        System.out.println("restream pcm->mp3");
        pcmF = false;
      }
    } else {
      
      // The frame count len / 2 treats each sample as two bytes. G.711 then gives one byte per
      // sample, so the result is about half of len.
      audioInputStream = new AudioInputStream(new ByteArrayInputStream(data),
          forms.getPCMSIGNEDAudioFormat(), len / 2);
      audioFormat = forms.getULAWAudioFormat();
      if (format == 'A') {
        audioFormat = forms.getALAWAudioFormat();
      }
      audioInputStream = AudioSystem.getAudioInputStream(audioFormat, audioInputStream);
      
      try {
        // If the conversion fails, the call returns 0, and run() skips sending.
        sz = audioInputStream.read(tmpbuf);
      } catch (Exception e) {
        sz = 0;
      }
    }
    
    return sz;
  }
  
  /**
   * Writes mono PCM into the record ring and builds the MP3 chain once the ring holds more than
   * len bytes. The shared record flag marks the chain as built. Encoded output is read only while
   * the ring holds over 4096 bytes, which keeps the encoder from blocking on an empty ring.
   */
  private void recordMP3M(byte[] data, int len) {
    int sz = 0;
    try {
      recs.getRingRecord().write(data, 0, len);
      if (!recs.isRecordFlag() && recs.getRingRecord().available() > len) {
        recordAudioInputStream =
            new AudioInputStream(recs.getRingRecord(), forms.getPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
        recordAudioInputStream = AudioSystem.getAudioInputStream(forms.getLittleEndianPCMSIGNEDAudioFormat(), recordAudioInputStream);
        recordAudioInputStream = AudioSystem.getAudioInputStream(forms.getMP3AudioFormat(), recordAudioInputStream);
        recs.setRecordFlag(true);
      }
      if (recs.isRecordFlag() && recs.getRingRecord().available() > 4096) {
        sz = recordAudioInputStream.read(tmpbuf);
        if (sz > 0) {
          recs.getRecordFileData().write(tmpbuf, 0, sz);
        }
      }
    } catch (Exception e) {
      System.out.println("rec mono pcm->mp3 error: " + e);
      recs.setRecordFlag(false);
      recs.getRingRecord().drop();
    }
  }
  
  /**
   * Does the same as recordMP3M for interleaved stereo frames, but encodes straight from the
   * multi-channel PCM format to stereo MP3.
   */
  private void recordMP3S(byte[] data, int len) {
    int sz = 0;
    try {
      recs.getRingRecord().write(data, 0, len);
      if (!recs.isRecordFlag() && recs.getRingRecord().available() > len) {
        recordAudioInputStream = new AudioInputStream(recs.getRingRecord(), forms
            .getMultiPCMSIGNEDAudioFormat(), AudioSystem.NOT_SPECIFIED);
        recordAudioInputStream =
            AudioSystem.getAudioInputStream(forms.getMP3sAudioFormat(), recordAudioInputStream);
        recs.setRecordFlag(true);
      }
      if (recs.isRecordFlag() && recs.getRingRecord().available() > 4096) {
        sz = recordAudioInputStream.read(tmpbuf);
        if (sz > 0) {
          recs.getRecordFileData().write(tmpbuf, 0, sz);
        }
      }
      return;
    } catch (Exception e) {
      System.out.println("rec stereo pcm->mp3 error: " + e);
      recs.setRecordFlag(false);
      recs.getRingRecord().drop();
    }
  }
  
  /**
   * Holds the datagram sockets and the reusable packets. uDPConnect must run before any send,
   * because it creates the packets the other methods fill. The audio packet is a single shared
   * object: one method sets its data, and the following sends and header changes use that same
   * array.
   */
  public static class TestSockets {
    
    public TestSockets(Parameters pars) {
      this.pars = pars;
    }
    
    private Parameters pars;
    private int ringPort = 3040;
    private int lclPort = 3030;
    private DatagramSocket doorRingSocket = null;
    private DatagramPacket doorRingPacket = null;
    private MulticastSocket barpPageMulticastSocket = null;
    private DatagramSocket barpPageBroadcastSocket = null;
    private DatagramPacket barpPageStatusMessagesPacket = null;
    private DatagramSocket voiceStreamSocket = null;
    private DatagramPacket voiceStreamPacket = null;
    private DatagramPacket annucicomSendingCommandPacket = null;
    private DatagramPacket annucicomSendingAudioPacket = null;
    private int uDPSize = 2000;
    private char defaultUDPProtocol = 'R';
    
    /**
     * The ring and voice sockets bind to ringPort and lclPort. The 10 ms timeouts make each
     * receive return quickly. Paging uses a multicast socket joined to ip when ip is a multicast
     * address, and otherwise a plain datagram socket on port. Any failure here ends the JVM.
     */
    public void uDPConnect() {
      try {
        doorRingSocket = new DatagramSocket(ringPort);
        doorRingSocket.setSoTimeout(10);
        voiceStreamSocket = new DatagramSocket(lclPort);
        voiceStreamSocket.setSoTimeout(10);
        doorRingPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
        barpPageStatusMessagesPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
        voiceStreamPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
        annucicomSendingCommandPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
        annucicomSendingAudioPacket = new DatagramPacket(new byte[uDPSize], uDPSize);
        if (ip.isMulticastAddress()) {
          barpPageMulticastSocket = new MulticastSocket(port);
          barpPageMulticastSocket.setSoTimeout(10);
          barpPageMulticastSocket.joinGroup(ip);
          System.out.println("created multicast socket for paging...");
        } else {
          barpPageBroadcastSocket = new DatagramSocket(port);
          barpPageBroadcastSocket.setSoTimeout(10);
          System.out.println("created broadcast socket for paging...");
        }
      } catch (Exception err) {
        System.out.println("UDP INIT err: " + err);
        System.exit(0);
      }
    }
    
    /**
     * Each socket is closed only if it is open and is then set to null, so repeated calls do
     * nothing. The multicast group left is the one given by param, not the static ip.
     */
    public void uDPDisconnect(Tbttn param) {
      try {
        
        if (doorRingSocket != null) {
          doorRingSocket.close();
          doorRingSocket = null;
          doorRingPacket = null;
        }
        if (voiceStreamSocket != null) {
          voiceStreamSocket.close();
          voiceStreamSocket = null;
        }
        if (barpPageBroadcastSocket != null) {
          barpPageBroadcastSocket.close();
          barpPageBroadcastSocket = null;
        }
        if (barpPageMulticastSocket != null) {
          barpPageMulticastSocket.leaveGroup(param.getIP());
          barpPageMulticastSocket.close();
          barpPageMulticastSocket = null;
        }
      } catch (Exception err) {
        System.out.println("UDP disconnect err: " + err);
      }
    }
    
    /**
     * Sends a command through the paging socket to the static ip and port, using the command
     * packet. Errors are only printed.
     */
    void sendPageCommand(byte[] bytes, Thread.State page) {
      try {
        annucicomSendingCommandPacket.setData(bytes);
        annucicomSendingCommandPacket.setLength(bytes.length);
        annucicomSendingCommandPacket.setAddress(ip);
        annucicomSendingCommandPacket.setPort(port);
        if (barpPageMulticastSocket != null) {
          barpPageMulticastSocket.send(annucicomSendingCommandPacket);
        } else {
          barpPageBroadcastSocket.send(annucicomSendingCommandPacket);
        }
      } catch (Exception e) {
        System.out.println("error with sending page command: " + e);
      }
    }
    
    /**
     * Handles at most one paging status packet per call. Returns false on a receive timeout or
     * error, so a caller can loop until it gets false to drain what is queued.
     */
    boolean getPageMessage(int myPoint, InetAddress myIp) {
      boolean queue = true;
      try {
        if (barpPageMulticastSocket != null) {
          barpPageMulticastSocket.receive(barpPageStatusMessagesPacket);
        } else if (barpPageBroadcastSocket != null) {
          barpPageBroadcastSocket.receive(barpPageStatusMessagesPacket);
        }
        // skip empty packets and our own messages
        if (barpPageStatusMessagesPacket != null && barpPageStatusMessagesPacket.getLength() > 0
            && (barpPageStatusMessagesPacket.getAddress() != null
            && !barpPageStatusMessagesPacket.getAddress().equals(myIp))) {
          // The reply text is taken from byte 40 up to, but not including, the last byte. Packets
          // of 40 bytes or fewer make the length negative, which throws, and the reply falls back
          // to empty.
          byte state[] = barpPageStatusMessagesPacket.getData();
          String tmp = new String(barpPageStatusMessagesPacket.getData(), 0, 3);
          InetAddress ia = barpPageStatusMessagesPacket.getAddress();
          String reply = "";
          try {
            reply =
                new String(barpPageStatusMessagesPacket.getData(), 40, barpPageStatusMessagesPacket
                    .getLength() - 41);
          } catch (Exception e) {
            reply = "";
          }
          
          if (tmp.equals("BAR")) {
            // The sender's ID is a little-endian short at offset 22. For a known point whose first
            // IP code is -2 (other than this one), the sender's address becomes that point's IP,
            // and the reply time is recorded.
            int id = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getShort(22);
            int pj = -1;
            // dynamic IP point: take the sender address
            if ((pj = pars.getPointByID(id)) > -1 && pj != myPoint
                && pars.getPointsParam(pj).getIpJ()[0] == -2) {
              if (!ia.equals(pars.getPointsParam(pj).getIp()[0])) {
                pars.getPointsParam(pj).setIp(ia, 0);
                pars.getPointsParam(pj).setDiscover(false);
                System.out.println("CaptureThread_Test.TestSockets.getPageMessage() cgraph.setRedraw(true)");
                System.out.println("gotten BARP message from [" + id + "->" + ia.getHostAddress()
                    + "]. Dynamic IP is resolved.");
              }
              pars.getPointsParam(pj).setLastDiscoverReply(System.currentTimeMillis());
            } else {
              System.out.println("alien remote BARP message from [" + ia.getHostAddress()
                  + "]. Maybe need to set right ID for this remote unit.");
            }
            if (reply.length() > 0) {
              System.out.println("CaptureThread_Test.TestSockets.getPageMessage() cgraph.dynamicLabel(ia, reply)");
            }
            // Matches the sender by IP, then reads the request type from byte 5 and the command
            // number from byte 34.
            int j = pars.getPointByIP(ia);
            if (state[5] == -127 && j >= 0) {
              System.out.println("local BARP RING request from [" + pars.getPointsParam(j).getName()
                  + "]");
              System.out.println("CaptureThread_Test.TestSockets.getPageMessage() cgraph.ringAction(j)");
            }
            if (state[5] == -126 && j >= 0) {
              System.out.println("gotten BARP command {" + state[34] + "} from ["
                  + pars.getPointsParam(j).getName() + "]");
            }
          } else {
            System.out
                .println("gotten a wrong message on to BARP status port from [" + ia.getHostAddress()
                    + "].");
          }
        }
      } catch (SocketTimeoutException err) {
        queue = false;
      } catch (Exception err) {
        queue = false;
        System.out.println("UDP BARP err: " + err + " -- possible UDP package < 3 chars.");
        err.printStackTrace(System.out);
      }
      return queue;
    }
    
    /**
     * The payload is cmd followed by one char with the value of bj. Sent to every address of every
     * operator point except this one when inputj is -1. Otherwise sent only to point inputj if it
     * is an operator point other than this one. Any inputj below -1 sends nothing. Packets go to
     * ringPort through the ring socket.
     */
    public void commandOperatorSend(String cmd, byte bj, int inputj, int myOwnOperatorPoint) {
      byte[] tempBuffer = (cmd + (char) bj).getBytes();
      annucicomSendingCommandPacket.setData(tempBuffer);
      annucicomSendingCommandPacket.setLength(tempBuffer.length);
      try {
        if (inputj == -1) {
          for (int j = 0; j < pars.getPointSize(); j++) {
            Point point = pars.getPointsParam(j);
            if (point.isOperatorPoint() && j != myOwnOperatorPoint) {
              for (int z = 0; z < point.getItems(); z++) {
                annucicomSendingCommandPacket.setAddress(point.getIp()[z]);
                annucicomSendingCommandPacket.setPort(ringPort);
                doorRingSocket.send(annucicomSendingCommandPacket);
                System.out.println("sent operator command {" + cmd + "[" + bj + "]} to ["
                    + point.getName() + "->" + point.getIp()[z].getHostAddress() + ":" + ringPort
                    + "]");
              }
            }
          }
        } else {
          if (inputj > -1 && pars.getPointsParam(inputj).isOperatorPoint()
              && inputj != myOwnOperatorPoint) {
            for (int z = 0; z < pars.getPointsParam(inputj).getItems(); z++) {
              annucicomSendingCommandPacket.setAddress(pars.getPointsParam(inputj).getIp()[z]);
              annucicomSendingCommandPacket.setPort(ringPort);
              doorRingSocket.send(annucicomSendingCommandPacket);
              System.out.println("sent operator command {" + cmd + "[" + bj + "]} to ["
                  + pars.getPointsParam(inputj).getName() + "->"
                  + pars.getPointsParam(inputj).getIp()[z].getHostAddress() + ":" + ringPort + "]");
            }
          }
        }
      } catch (Exception e) {
        System.out.println("UDP operator message: " + e);
      }
    }
    
    public void sendBARPCommand(int cmd, int rcvID, int aud_port, boolean bm, int myOwnOperatorPoint, AudioFormats audioFormats) {
      System.out.println("CaptureThread_Test.TestSockets.sendBARPCommand()");
    }
    
    /**
     * Uses the multicast socket if it exists, otherwise the broadcast socket. With neither,
     * nothing is sent.
     */
    public void sendPageAudio(InetAddress ip, int port) throws IOException {
      annucicomSendingAudioPacket.setAddress(ip);
      annucicomSendingAudioPacket.setPort(port);
      if (barpPageMulticastSocket != null) {
        barpPageMulticastSocket.send(annucicomSendingAudioPacket);
      } else if (barpPageBroadcastSocket != null) {
        barpPageBroadcastSocket.send(annucicomSendingAudioPacket);
      }
    }
    
    public void sendVoice(InetAddress ia, int port) throws IOException {
      annucicomSendingAudioPacket.setAddress(ia);
      annucicomSendingAudioPacket.setPort(port);
      voiceStreamSocket.send(annucicomSendingAudioPacket);
    }
    
    /**
     * Prints every byte of the whole array in hex, not only length bytes; negative bytes print
     * sign-extended. The packet then points at the caller's array, so later in-place header
     * changes work on that same array.
     */
    public void setAnnucicomSendingAudioPacketData(byte[] data, int length) {
      for (byte b : data) {
        System.out.print(" " + Integer.toHexString(b));
      }
      System.out.println();
      annucicomSendingAudioPacket.setData(data);
      annucicomSendingAudioPacket.setLength(length);
    }
    
    /**
     * Copies the first cnt bytes of the current packet data after rtpHdrLen header bytes, then
     * writes the version/payload word, sequence number and timestamp at 0, 2 and 4, and makes this
     * new array the packet data.
     */
    public void addHeader(short rtp_seq, int counter, short rtp_hdr, int cnt, int rtpHdrLen) {
      int rtp_len = cnt + rtpHdrLen;
      byte[] rtp_data = new byte[rtp_len];
      ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
      buffer = buffer.get(rtp_data, rtpHdrLen, cnt);
      ByteBuffer.wrap(rtp_data).putShort(0, rtp_hdr)
          .putShort(2, rtp_seq).putInt(4, counter);
      setAnnucicomSendingAudioPacketData(rtp_data, rtp_len);
    }
    
    /**
     * Sets bit 0x80 of the first 16-bit word, which is the high bit of the second byte, directly
     * in the packet's data array.
     */
    public void changeAnnuncicomHeader() {
      ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
      short hdr = buffer.getShort(0);
      hdr |= 0x80;
      buffer.putShort(0, hdr);
    }
    
    /**
     * Clears that bit whatever its value was before changeAnnuncicomHeader ran.
     */
    public void changeAnnuncicomHeaderBack() {
      ByteBuffer buffer = ByteBuffer.wrap(annucicomSendingAudioPacket.getData());
      short hdr = buffer.getShort(0);
      hdr &= ~0x80;
      buffer.putShort(0, hdr);
    }
    
    public DatagramSocket getVoiceStreamSocket() {
      return voiceStreamSocket;
    }
    
    public int getRingPort() {
      return ringPort;
    }
    
    public int getLclPort() {
      return lclPort;
    }
    
    public DatagramSocket getDoorRingSocket() {
      return doorRingSocket;
    }
    
    public DatagramPacket getDoorRingPacket() {
      return doorRingPacket;
    }
    
    public DatagramPacket getBarpPageStatusMessagesPacket() {
      return barpPageStatusMessagesPacket;
    }
    
    public DatagramPacket getVoiceStreamPacket() {
      return voiceStreamPacket;
    }
    
    public DatagramPacket getAnnucicomSendingCommandPacket() {
      return annucicomSendingCommandPacket;
    }
    
    public int getuDPSize() {
      return uDPSize;
    }
    
    /**
     * 'R' selects RTP framing in run() and in sendUDP.
     */
    public char getDefaultUDPProtocol() {
      return defaultUDPProtocol;
    }
    
    public void setDefaultUDPProtocol(char pr) {
      defaultUDPProtocol = pr;
    }
    
    public MulticastSocket getBarpPageMulticastSocket() {
      return barpPageMulticastSocket;
    }
    
    public DatagramSocket getBarpPageBroadcastSocket() {
      return barpPageBroadcastSocket;
    }
    
    public void setRingPort(int ringPort) {
      this.ringPort = ringPort;
    }
    
    public void setLclPort(int lclPort) {
      this.lclPort = lclPort;
    }
    
  } // END TESTSOCKETS
  
}
