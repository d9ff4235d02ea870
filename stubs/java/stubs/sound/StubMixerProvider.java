/*
 * STAND-IN for the audio device: these machines have no sound card. One mixer with a capture line
 * (TargetDataLine), a playback line (SourceDataLine) and the SPEAKER port, all running at the
 * real-time rate of their format.
 *
 *   -Dstub.capture.wav=FILE   the capture line plays this WAV file in a loop (silence when unset)
 *   -Dstub.playback.dir=DIR   every playback line appends what it plays to its own file in DIR:
 *                             line<N>-<rate>Hz-<bits>bit-<channels>ch-<be|le>.pcm
 */
package stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("Stub device", "stubs", "stand-in audio device", "1") {
	};
	private static final StubMixer MIXER = new StubMixer();
	private static final AtomicInteger LINES = new AtomicInteger();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) {
			return MIXER;
		}
		throw new IllegalArgumentException("no such mixer: " + info);
	}

	private static boolean isPcm(AudioFormat f) {
		return f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
	}

	/** A data line's formats are all PCM (16-bit for capture); an info without formats takes any. */
	private static boolean formatsSupported(DataLine.Info info, boolean capture) {
		for (AudioFormat f : info.getFormats()) {
			if (!isPcm(f) || (capture && f.getSampleSizeInBits() != 16)) {
				return false;
			}
		}
		return true;
	}

	/** What every line here shares: no controls and no listeners. */
	abstract static class PlainLine implements Line {
		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		/**
		 * Listeners are dropped, so no OPEN, CLOSE, START or STOP events ever reach them, whereas
		 * Java Sound lines send these LineEvents to their listeners.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static final class StubMixer extends PlainLine implements Mixer {
		private final Port speaker = new SpeakerPort();

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { new DataLine.Info(SourceDataLine.class, null, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED), Port.Info.SPEAKER };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { new DataLine.Info(TargetDataLine.class, null, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED) };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) && !TargetDataLine.class.isAssignableFrom(info.getLineClass()) ? new Line.Info[] { info } : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) && TargetDataLine.class.isAssignableFrom(info.getLineClass()) ? new Line.Info[] { info } : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			if (info instanceof Port.Info) {
				return Port.Info.SPEAKER.matches(info);
			}
			if (info instanceof DataLine.Info) {
				Class<?> c = info.getLineClass();
				if (c == SourceDataLine.class) {
					return formatsSupported((DataLine.Info) info, false);
				}
				if (c == TargetDataLine.class) {
					return formatsSupported((DataLine.Info) info, true);
				}
			}
			return false;
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("unsupported line: " + info);
			}
			if (info instanceof Port.Info) {
				return speaker;
			}
			AudioFormat[] formats = ((DataLine.Info) info).getFormats();
			AudioFormat format = formats.length > 0 ? formats[0] : null;
			return info.getLineClass() == TargetDataLine.class ? new CaptureLine(format) : new PlaybackLine(format);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		/**
		 * Always empty here, even while lines got from this mixer are open, and the same holds for
		 * getTargetLines. A Java Sound mixer's getSourceLines lists the source lines currently
		 * open on it.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * The mixer always reports itself open, and its open and close do nothing. A Java Sound
		 * mixer reports false from isOpen until it is opened and again after it is closed.
		 */
		public boolean isOpen() {
			return true;
		}
	}

	/** The speaker port with its volume control, 0 to 1. */
	static final class SpeakerPort extends PlainLine implements Port {
		private final FloatControl volume = new FloatControl(FloatControl.Type.VOLUME, 0f, 1f, 0.01f, -1, 1f, "") {
		};
		private boolean open;

		public Line.Info getLineInfo() {
			return Port.Info.SPEAKER;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[] { volume };
		}

		public boolean isControlSupported(Control.Type control) {
			return control == FloatControl.Type.VOLUME;
		}

		public Control getControl(Control.Type control) {
			if (control == FloatControl.Type.VOLUME) {
				return volume;
			}
			throw new IllegalArgumentException("unsupported control: " + control);
		}
	}

	/**
	 * What capture and playback share: the format, the buffer and a clock that counts the bytes the
	 * format's real-time rate moves while the line runs.
	 */
	abstract static class ClockedLine extends PlainLine implements DataLine {
		protected AudioFormat format;
		protected int bufferSize;
		protected boolean open;
		protected boolean running;
		private long runningSince;
		private double earlierSeconds;
		protected long movedBytes;

		ClockedLine(AudioFormat format) {
			this.format = format;
		}

		/** Bytes the clock has moved since the line opened, whole frames only. */
		protected synchronized long clockBytes() {
			double seconds = earlierSeconds + (running ? (System.nanoTime() - runningSince) / 1e9 : 0);
			long frames = (long) (seconds * format.getFrameRate());
			return frames * format.getFrameSize();
		}

		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			this.format = format;
			int second = (int) format.getFrameRate() * format.getFrameSize();
			int size = bufferSize > 0 ? bufferSize : second / 2;
			this.bufferSize = size - size % format.getFrameSize();
			open = true;
			opened();
		}

		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open() throws LineUnavailableException {
			open(format);
		}

		protected abstract void opened() throws LineUnavailableException;

		public synchronized void start() {
			if (!running) {
				runningSince = System.nanoTime();
				running = true;
			}
		}

		public synchronized void stop() {
			if (running) {
				earlierSeconds += (System.nanoTime() - runningSince) / 1e9;
				running = false;
			}
		}

		public void close() {
			stop();
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return movedBytes / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		protected static void pause() {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The microphone: the WAV file named by stub.capture.wav, looped, or silence. */
	static final class CaptureLine extends ClockedLine implements TargetDataLine {
		private byte[] sound = new byte[0];
		private long readBytes;

		CaptureLine(AudioFormat format) {
			super(format);
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(TargetDataLine.class, format);
		}

		@Override
		protected void opened() throws LineUnavailableException {
			String wav = System.getProperty("stub.capture.wav");
			if (wav == null || wav.isEmpty()) {
				return;
			}
			try (AudioInputStream in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(wav)))) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				sound = out.toByteArray();
			} catch (Exception e) {
				throw (LineUnavailableException) new LineUnavailableException("capture file " + wav + ": " + e).initCause(e);
			}
		}

		/** Captured bytes not read yet; what overflows the buffer is lost, as on a real line. */
		public synchronized int available() {
			long waiting = clockBytes() - readBytes;
			if (waiting > bufferSize) {
				readBytes += waiting - bufferSize;
				waiting = bufferSize;
			}
			return (int) waiting;
		}

		public int read(byte[] b, int off, int len) {
			len -= len % format.getFrameSize();
			while (open && running && available() < len) {
				pause();
			}
			int n = Math.min(len, available());
			for (int i = 0; i < n; i++) {
				b[off + i] = sound.length == 0 ? 0 : sound[(int) ((readBytes + i) % sound.length)];
			}
			synchronized (this) {
				readBytes += n;
				movedBytes = readBytes;
			}
			return n;
		}

		public synchronized void flush() {
			readBytes = clockBytes();
		}

		public void drain() {
		}
	}

	/** The loudspeaker: consumes at the real-time rate and keeps what it plays in a file. */
	static final class PlaybackLine extends ClockedLine implements SourceDataLine {
		private long queued;
		private long lastClock;
		private OutputStream played;

		PlaybackLine(AudioFormat format) {
			super(format);
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(SourceDataLine.class, format);
		}

		@Override
		protected void opened() throws LineUnavailableException {
			String dir = System.getProperty("stub.playback.dir");
			if (dir == null || dir.isEmpty()) {
				return;
			}
			String name = String.format("line%d-%dHz-%dbit-%dch-%s.pcm", LINES.incrementAndGet(), (int) format.getSampleRate(),
					format.getSampleSizeInBits(), format.getChannels(), format.isBigEndian() ? "be" : "le");
			try {
				new File(dir).mkdirs();
				played = new FileOutputStream(new File(dir, name), true);
			} catch (IOException e) {
				throw (LineUnavailableException) new LineUnavailableException("playback file: " + e).initCause(e);
			}
		}

		/** Bytes written and not played yet; the clock plays them while the line runs. */
		private synchronized long queued() {
			long now = clockBytes();
			long playedNow = Math.min(queued, now - lastClock);
			queued -= playedNow;
			movedBytes += playedNow;
			lastClock = now;
			return queued;
		}

		public int available() {
			return (int) (bufferSize - queued());
		}

		public int write(byte[] b, int off, int len) {
			len -= len % format.getFrameSize();
			int done = 0;
			while (done < len && open) {
				int n = Math.min(len - done, available());
				n -= n % format.getFrameSize();
				if (n <= 0) {
					if (!running) {
						break;
					}
					pause();
					continue;
				}
				try {
					if (played != null) {
						played.write(b, off + done, n);
						played.flush();
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				synchronized (this) {
					queued();
					queued += n;
				}
				done += n;
			}
			return done;
		}

		public void drain() {
			while (open && running && queued() > 0) {
				pause();
			}
		}

		public synchronized void flush() {
			queued();
			queued = 0;
		}

		@Override
		public void close() {
			super.close();
			try {
				if (played != null) {
					played.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
