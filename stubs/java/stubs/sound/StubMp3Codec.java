/*
 * STAND-IN for an MP3 codec: no served package converts PCM to the plain "MPEG1L3" encoding that
 * tellevik.mp3.AudioFormats builds, or decodes it (mp3spi's provider wants its own MpegEncoding with
 * a known frame rate or size). Encoding hands on to jump3r's LameEncoder at a constant bit rate,
 * decoding to mp3spi's DecodedMpegAudioInputStream.
 */
package stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.spi.FormatConversionProvider;

import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import javazoom.spi.mpeg.sampled.convert.DecodedMpegAudioInputStream;

public class StubMp3Codec extends FormatConversionProvider {
	static final Encoding MPEG1L3 = new Encoding("MPEG1L3");
	private static final Encoding PCM = Encoding.PCM_SIGNED;
	private static final int NS = AudioSystem.NOT_SPECIFIED;

	@Override
	public Encoding[] getSourceEncodings() {
		return new Encoding[] { PCM, MPEG1L3 };
	}

	@Override
	public Encoding[] getTargetEncodings() {
		return new Encoding[] { MPEG1L3, PCM };
	}

	private static boolean isPcm16(AudioFormat f) {
		return f.getEncoding().equals(PCM) && f.getSampleSizeInBits() == 16 && f.getChannels() <= 2;
	}

	private static boolean isMp3(AudioFormat f) {
		return f.getEncoding().equals(MPEG1L3) && f.getChannels() <= 2;
	}

	@Override
	public Encoding[] getTargetEncodings(AudioFormat source) {
		if (isPcm16(source)) {
			return new Encoding[] { MPEG1L3 };
		}
		if (isMp3(source)) {
			return new Encoding[] { PCM };
		}
		return new Encoding[0];
	}

	@Override
	public AudioFormat[] getTargetFormats(Encoding target, AudioFormat source) {
		float rate = source.getSampleRate();
		int ch = source.getChannels();
		if (target.equals(MPEG1L3) && isPcm16(source)) {
			return new AudioFormat[] { new AudioFormat(MPEG1L3, rate, NS, ch, NS, NS, false) };
		}
		if (target.equals(PCM) && isMp3(source)) {
			return new AudioFormat[] { new AudioFormat(PCM, rate, 16, ch, 2 * ch, rate, true),
					new AudioFormat(PCM, rate, 16, ch, 2 * ch, rate, false) };
		}
		return new AudioFormat[0];
	}

	@Override
	public AudioInputStream getAudioInputStream(Encoding target, AudioInputStream source) {
		AudioFormat[] formats = getTargetFormats(target, source.getFormat());
		if (formats.length == 0) {
			throw new IllegalArgumentException("unsupported conversion to " + target + " from " + source.getFormat());
		}
		return getAudioInputStream(formats[0], source);
	}

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat target, AudioInputStream source) {
		if (!isConversionSupported(target, source.getFormat())) {
			throw new IllegalArgumentException("unsupported conversion to " + target + " from " + source.getFormat());
		}
		AudioFormat from = source.getFormat();
		if (isMp3(from)) {
			AudioFormat to = new AudioFormat(PCM, from.getSampleRate(), 16, from.getChannels(), 2 * from.getChannels(),
					from.getSampleRate(), target.isBigEndian());
			return new DecodedMpegAudioInputStream(to, source);
		}
		return new AudioInputStream(new Encoder(source), getTargetFormats(MPEG1L3, from)[0], NS);
	}

	/**
	 * Constant bit rate, in kbit/s, a mono channel: the rates the IC dialog offers get the frame
	 * headers CaptureThread.POSSIBLE_HEADERS lists.
	 */
	static int bitRate(float rate) {
		switch ((int) rate) {
		case 16000:
			return 32;
		case 22050:
			return 40;
		case 24000:
		case 32000:
			return 48;
		case 44100:
			return 64;
		case 48000:
			return 80;
		default:
			return 16;
		}
	}

	/**
	 * Encodes the PCM its source has ready at each read. The source may be a ring that reports its
	 * end whenever it is empty, so that end only flushes the frames begun: the encoder goes on with
	 * the next PCM, and a read with nothing to give returns 0.
	 */
	static final class Encoder extends InputStream {
		private final AudioInputStream source;
		private final LameEncoder lame;
		private final Lame engine;
		private final LameGlobalFlags flags;
		private final byte[] pcm;
		private final byte[] mp3;
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private byte[] ready = new byte[0];
		private int readyPos;
		private boolean begun;

		Encoder(AudioInputStream source) {
			this.source = source;
			AudioFormat f = source.getFormat();
			int channels = f.getChannels();
			lame = new LameEncoder(f, channels * bitRate(f.getSampleRate()),
					channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_STEREO, LameEncoder.QUALITY_MIDDLE, false);
			engine = (Lame) field("lame");
			flags = (LameGlobalFlags) field("gfp");
			// frames not marked 'original', and no tag frame ahead of them: every frame header is then
			// one the RTP packetizer knows
			flags.original = 0;
			flags.bWriteVbrTag = false;
			engine.lame_init_params(flags);
			pcm = new byte[lame.getPCMBufferSize()];
			mp3 = new byte[lame.getMP3BufferSize()];
		}

		private Object field(String name) {
			try {
				Field field = LameEncoder.class.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(lame);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private void encode() throws IOException {
			int n;
			while ((n = source.read(pcm, 0, pcm.length - pcm.length % source.getFormat().getFrameSize())) > 0) {
				pending.write(mp3, 0, lame.encodeBuffer(pcm, 0, n, mp3));
				begun = true;
			}
			if (begun) {
				pending.write(mp3, 0, engine.lame_encode_flush_nogap(flags, mp3, mp3.length));
				begun = false;
			}
			ready = pending.toByteArray();
			readyPos = 0;
			pending.reset();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (readyPos >= ready.length) {
				encode();
			}
			int n = Math.min(len, ready.length - readyPos);
			System.arraycopy(ready, readyPos, b, off, n);
			readyPos += n;
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}

		@Override
		public int available() {
			return ready.length - readyPos;
		}

		@Override
		public void close() throws IOException {
			lame.close();
			source.close();
		}
	}
}
