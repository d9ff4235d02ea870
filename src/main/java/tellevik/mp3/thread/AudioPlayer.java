/*
 * Runs a daemon loop that polls every 100 ms for a file name in Records and plays that file to a
 * SourceDataLine. If the stream cannot be opened directly, it scans the first bytes for a
 * frame-sync pattern and retries from there. It converts the audio to 16-bit signed PCM, with byte
 * order chosen by the Records flag. When the result matches the announcement format, it also
 * copies every chunk into the announcement ring buffer. Clearing the file name from any thread
 * stops playback at the next chunk, and the player clears the name itself when a file ends or
 * fails.
 */
package tellevik.mp3.thread;

import tellevik.mp3.AudioFormats;
import tellevik.mp3.ICgraph;
import tellevik.mp3.Logger;
import tellevik.mp3.Misc;
import tellevik.mp3.Records;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
* Daemon thread that plays the current audio file and feeds the announcement ring buffer.
*/

public class AudioPlayer extends Thread {
  
  public ICgraph cgraph;
  private Records recs;
  private AudioFormats forms;

  private Logger logger;
  private Misc misc;
  
  /**
   * Volatile so a setClosedown call from another thread is seen, but it is checked only at the top
   * of the loop, so a playing file finishes first.
   */
  private volatile boolean closeDown = false;

  public AudioPlayer(Logger log, ICgraph icg, Records rec, AudioFormats aufor, Misc mis) {
    cgraph = icg;
    logger = log;
    recs = rec;
    forms = aufor;
    misc = mis;
    this.setDaemon(true);
  }

  public void setClosedown(boolean value) {
      closeDown = value;
  }

  public void run() {

	  while (!closeDown) {
    // play audio file only if present
    
    try { 
      Thread.sleep(100); 
    } catch(Exception err) { 
      err.printStackTrace(System.out); 
    }

    // Closed after each file, played or failed, so neither the file nor the line stays held.
    InputStream fis_ply = null;
    SourceDataLine line = null;
    try {
      
      if (!recs.getWAVFile().equals("")) {
        
        int   n=0;
        byte[] ab = new byte[10000];

        File fl_ply = new File(recs.getWAVFile());
        fis_ply = new BufferedInputStream(new FileInputStream(fl_ply));
        // The mark limit equals the buffer size, so reset() can still return to the start after
        // the first attempt and the 5000-byte probe read.
        fis_ply.mark(ab.length);

        AudioInputStream aIS = null;
        try {
          aIS = AudioSystem.getAudioInputStream(fis_ply);

        } catch(Exception e) {
          logger.visualizeLog("AudioInputStream for AudioPlayer (first attempt - direct from audio file): " + e);
          fis_ply.reset(); n = fis_ply.read(ab, 0, ab.length/2);
          fis_ply.reset();
          
          // If the probe read returned -1, the scan loop runs zero times and returns -1, so
          // nothing is skipped.
          n = startMP3Header(ab, n);
          logger.visualizeLog("Skip audio file to possible mp3 header position " + n);
          if( n >= 0 ) {
            fis_ply.skip(n);
          }
          
          try {
            aIS = AudioSystem.getAudioInputStream(fis_ply);

          } catch(Exception err) {
            logger.visualizeLog("AudioInputStream for AudioPlayer (second attempt - skip up to mp3 header): " + err);
            throw err;
          }
        }

        if (aIS != null) {
          
          AudioFormat fF = aIS.getFormat();
          logger.visualizeLog("playing: " + recs.getWAVFile() + " @ " + fF.toString());

          AudioFormat iF = null;
          // 'F' selects little-endian output; frame size is 2 bytes per channel, e.g. stereo 44100
          // Hz gives 4-byte frames at 44100 frames per second.
          if (recs.getDefaultPCMAudioFormat()=='F') {
            iF = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fF.getSampleRate(), 16, fF.getChannels(), 2*fF.getChannels(), fF.getSampleRate(), false);
          } else {
            iF = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fF.getSampleRate(), 16, fF.getChannels(), 2*fF.getChannels(), fF.getSampleRate(), true);
          }

        if (AudioSystem.isConversionSupported(iF, fF)) {
          aIS = AudioSystem.getAudioInputStream(iF, aIS);
          fF = aIS.getFormat();
          logger.visualizeLog(recs.getWAVFile() + " is converted to " + fF.toString());
        }

        AudioFormat audioFormat=forms.getPCMSIGNEDAudioFormat();
        
        if (recs.getDefaultPCMAudioFormat()=='F') {
           audioFormat=forms.getLittleEndianPCMSIGNEDAudioFormat(); 
        }
        
        // Formats are matched by their text description, and only on a match is the ring buffer
        // filled during playback.
        if (fF.toString().equals(audioFormat.toString())) {
        		cgraph.setAnnouncementMode(true);
        		// Empties the ring so bytes left over from an earlier file are not mixed with this
        		// one.
        		recs.getRingAnnouncement().drop();
        		logger.visualizeLog("File " + recs.getWAVFile() + " is possible for announcement");
        } else {
          cgraph.setAnnouncementMode(false);
          logger.visualizeLog("File " + recs.getWAVFile() + " is NOT possible for announcement");

        }

        DataLine.Info info = new DataLine.Info(SourceDataLine.class, fF);
        line = (SourceDataLine) AudioSystem.getLine(info);

        line.open(fF);
        line.start();

        n=0;
        // Besides end of stream, the loop ends when another thread clears the file name; the line
        // is still drained afterwards.
        while (n != -1 && !recs.getWAVFile().equals("")) {
          n = aIS.read(ab);
          if (n >= 0) {
            line.write(ab, 0, n);
            if (cgraph.isAnnouncementMode()) {
              recs.getRingAnnouncement().write(ab, 0, n);
            }
          }
        }

        line.drain();
        line.close();
        logger.visualizeLog("playing has finished for file " + recs.getWAVFile());

        // Clearing the name marks the file as done, so the next poll does not start it again.
        recs.setWAVFile("");

  	    cgraph.setAnnouncementMode(false);
  	    recs.getRingAnnouncement().drop();
    }
          
      }
    }catch (Exception e) {
      // A failure also clears the name, so the same file is not retried every 100 ms.
      logger.visualizeLog("AudioPlayer: " + e);
      recs.setWAVFile("");
      cgraph.setAnnouncementMode(false);
      recs.getRingAnnouncement().drop();
    } finally {
      if (line != null) line.close();
      try {
        if (fis_ply != null) fis_ply.close();
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }

  }

}

/**
 * Returns the first index i where b[i] is 0xFF and b[i+1] has its top three bits set, e.g. bytes
 * 0xFF, 0xFB at index 3 give 3 because 0xFB & 0xE0 is 0xE0, or -1 if none. It reads b[i+1], which
 * stays in bounds here because len is at most 5000 and the array holds 10000.
 */
private int startMP3Header(byte[] b, int len) {
  for (int i = 0; i < len; i++) {
    // 255 = 11111111 | 224 = 11100000
    if((b[i] == (byte)255 && (b[i+1] & (byte)224) == (byte)224)) {
      return i;
    }
  }
  return -1;
}

}
