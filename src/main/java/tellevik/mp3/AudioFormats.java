package tellevik.mp3;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Holds the audio formats built from one sample rate, the playback and capture lines opened in
 * those formats, and the payload number picked for that rate.
 */
public class AudioFormats {
    // Audio parameters: sample rates per second
	private static final float RATE_32000 = 32000.0f;
	private static final float RATE_24000 = 24000.0f;
	static final float RATE_8000 = 8000.0f;

	/**
	 * Formats are built from this value only in init(), so setRate must come before init() for a
	 * new rate to reach them.
	 */
	private float rate = RATE_8000;

	// Supported payloads: description/rate(kHz)/number
	// 1. PCMU/8/8000/0 2. PCMU/24/97 3. PCMU/32/100
	// 4. PCMA/8/8000/8 5. PCMA/24/98 6. PCMA/32/101
	// 7. PWL/8/96 8. PWL/24/99 9. PWL/32/102
	// 10. PCMF/8/104 11. PCMF/24/105 12. PCMF/32/106
	private byte payload = 14; // initial value

	private AudioFormat.Encoding MPEG1L3 = new AudioFormat.Encoding("MPEG1L3");

	// Audio formats
	// 16 bit signed linear PCM, mono, big-endian
	private AudioFormat pCMSIGNEDAudioFormat = null;
	// 16 bit signed linear PCM, mono, little-endian
	private AudioFormat littleEndianPCMSIGNEDAudioFormat = null;
	// 16 bit signed linear PCM, stereo, little-endian
	private AudioFormat multiPCMSIGNEDAudioFormat = null;
	// u-law, 8 bit mono
	private AudioFormat uLAWAudioFormat = null;
	// a-law, 8 bit mono
	private AudioFormat aLAWAudioFormat = null;
	// MPEG-1 layer 3, mono
	private AudioFormat mP3AudioFormat = null;
	// MPEG-1 layer 3, stereo
	private AudioFormat mP3sAudioFormat = null;

	// class TargetDataLine acts as a source for audio data which can then be read
	// from that data line
	// class SourceDataLine acts as a sink to which audio data can be written
	private TargetDataLine targetDataLine = null;
	private SourceDataLine sourceDataLine = null;

	/**
	 * Frame size is bytes per frame and frame rate equals sample rate. Example at 8000 Hz, 16 bit
	 * mono: 2 bytes a frame, 16000 bytes a second; stereo doubles both.
	 */
	public void init() {
		// AUDIO FORMATs
		pCMSIGNEDAudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, 1, 2,
				rate, true);
		littleEndianPCMSIGNEDAudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, 1, 2, rate,
				false);
		multiPCMSIGNEDAudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, 2, 4,
				rate, false);
		uLAWAudioFormat = new AudioFormat(AudioFormat.Encoding.ULAW, rate, 8, 1, 1, rate, true);
		aLAWAudioFormat = new AudioFormat(AudioFormat.Encoding.ALAW, rate, 8, 1, 1, rate, true);

		// Sample size, frame size and frame rate are not specified, since MP3 frames have no fixed
		// byte size.
		mP3AudioFormat = new AudioFormat(MPEG1L3, rate, AudioSystem.NOT_SPECIFIED, 1, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
		mP3sAudioFormat = new AudioFormat(MPEG1L3, rate, AudioSystem.NOT_SPECIFIED, 2, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
				false);
	}

	// Assigns the payload number for the given format letter at the current rate
	public void decidePayload(char defaultPCMAudioFormat) {
		// Exact float comparison matches only the three listed rates. Any other rate, or a letter
		// other than U, A, P or F, leaves payload unchanged (initially 14).
		if (rate == RATE_8000) {
			if (defaultPCMAudioFormat == 'U')
				payload = 0; // ULAW 8k mono
			if (defaultPCMAudioFormat == 'A')
				payload = 8; // Alaw 8k mono
			if (defaultPCMAudioFormat == 'P')
				payload = 96; // PCM 128k mono
			if (defaultPCMAudioFormat == 'F')
				payload = 104; // PCMF 8k mono
		}
		if (rate == RATE_24000) {
			if (defaultPCMAudioFormat == 'U')
				payload = 97; // ULAW 24k mono
			if (defaultPCMAudioFormat == 'A')
				payload = 98; // Alaw 24k mono
			if (defaultPCMAudioFormat == 'P')
				payload = 99; // PCM 384k mono
			if (defaultPCMAudioFormat == 'F')
				payload = 105; // PCMF 24k mono
		}
		if (rate == RATE_32000) {
			if (defaultPCMAudioFormat == 'U')
				payload = 100; // ULAW 32k mono
			if (defaultPCMAudioFormat == 'A')
				payload = 101; // Alaw 32k mono
			if (defaultPCMAudioFormat == 'P')
				payload = 102; // PCM 512k mono
			if (defaultPCMAudioFormat == 'F')
				payload = 106; // PCMF 32k mono
		}
	}

	/**
	 * The line is obtained and opened only on the first successful call; later calls only start it
	 * again, so the format chosen then is kept whatever letter is passed. 'F' selects
	 * little-endian, any other letter big-endian. Exceptions are printed and not rethrown.
	 */
	public void playInit(char defaultPCMAudioFormat) {
		try {
			if (sourceDataLine == null) {
				AudioFormat audioFormat = pCMSIGNEDAudioFormat; // default
				if (defaultPCMAudioFormat == 'F')
					audioFormat = littleEndianPCMSIGNEDAudioFormat;

				DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);
				sourceDataLine = (SourceDataLine) AudioSystem.getLine(dataLineInfo);
				sourceDataLine.open(audioFormat);
			} // if

			sourceDataLine.start();
		} catch (Exception exception) {
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Same rules as playInit, for the capture line.
	 */
	public void captureInit(char defaultPCMAudioFormat) {
		try {
			// Target information
			if (targetDataLine == null) {
				AudioFormat audioFormat = pCMSIGNEDAudioFormat; // default
				if (defaultPCMAudioFormat == 'F')
					audioFormat = littleEndianPCMSIGNEDAudioFormat;

				DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, audioFormat);
				targetDataLine = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
				targetDataLine.open(audioFormat);
			} // if

			targetDataLine.start();
		} catch (Exception exception) {
			exception.printStackTrace(System.out);
		}
	} // captureInit(char)

// -----------------------------GETTERS and SETTERS-----------------------------
	public float getRate() {
		return rate;
	}

	public AudioFormat getPCMSIGNEDAudioFormat() {
		return pCMSIGNEDAudioFormat;
	}

	public AudioFormat getLittleEndianPCMSIGNEDAudioFormat() {
		return littleEndianPCMSIGNEDAudioFormat;
	}

	public AudioFormat getMultiPCMSIGNEDAudioFormat() {
		return multiPCMSIGNEDAudioFormat;

	}

	public AudioFormat getULAWAudioFormat() {
		return uLAWAudioFormat;
	}

	public AudioFormat getALAWAudioFormat() {
		return aLAWAudioFormat;
	}

	public AudioFormat getMP3AudioFormat() {
		return mP3AudioFormat;
	}

	public AudioFormat getMP3sAudioFormat() {
		return mP3sAudioFormat;
	}

	public TargetDataLine getTargetDataLine() {
		return targetDataLine;
	}

	public SourceDataLine getSourceDataLine() {
		return sourceDataLine;
	}

	public void setSourceDataLine(SourceDataLine sourceDataLine) {
		this.sourceDataLine = sourceDataLine;
	}

//------------------------------------------------------------------------------
	public void close() {
		// The capture line is released and nulled, but the playback line is only closed and its
		// reference kept.
		closeTargetDataLine();
		if (sourceDataLine != null)
			sourceDataLine.close();
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public byte getPayload() {
		return payload;
	}

	/**
	 * Flush drops captured data not yet read before the line stops and closes. Nulling the field
	 * lets the next captureInit open a new line.
	 */
	public synchronized void closeTargetDataLine() {
		if (targetDataLine != null) {
			targetDataLine.flush();
			targetDataLine.stop();
			targetDataLine.close();
			targetDataLine = null;
		}
	}
}
