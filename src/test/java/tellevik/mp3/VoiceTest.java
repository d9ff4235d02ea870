/*
 * Drives consoles over loopback UDP, with Peer sockets standing in for the points, and checks
 * point clicks, sending and playing voice, mute, and each audio format and protocol. Each test
 * starts its own console through console(). That method points the stub capture line at a 440 Hz
 * tone file and the playback lines at a folder named after the title, so waitPlayed and lastPlayed
 * can read back what was played. Every console gets its own port base. Hall listens at base + 2,
 * Desk at base + 3 and Gate at base + 4, and the console takes voice on the base port itself.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tellevik.mp3.thread.CaptureThread;

/** Jobs 2, 3 and 4: point clicks, voice to and from the points, mute. */
class VoiceTest {
	/**
	 * A shared temporary folder that holds the capture tone files and one playback folder per
	 * console title.
	 */
	static Path work;

	@BeforeAll
	static void device() throws Exception {
		work = Files.createTempDirectory("voice");
	}

	/** Starts a console in the given format and protocol, with Hall, Gate, an operator and the own point. */
	static Console console(String title, String format, char protocol, int base) throws Exception {
		// The stub capture line loops this tone file, which is big-endian unless the format letter
		// is 'F'. Playback goes to a folder named after the title, so consoles in different tests
		// never share played files.
		System.setProperty("stub.capture.wav", Console.toneWav(work, rate(format), 440, format.charAt(0) != 'F').toString());
		System.setProperty("stub.playback.dir", work.resolve(title).toString());
		// The IC line puts the console on base, operator commands on base + 10 and point commands
		// on base + 20. For example, base 6200 sends Desk's TALK commands to port 6210.
		return Console.start(title,
				"IC::500:300:" + format + ":" + protocol + ":" + base + ":" + (base + 10) + ":0:" + (base + 20) + ":::" + title + "::#",
				"VB:Start voice:200:10:100:30:Stop voice::#",
				"UB:Mute ON:200:50:100:30:Mute OFF::#",
				"PB:Hall:10:10:80:30:127.0.0.2:" + (base + 2) + ":#",
				"PB:Gate:10:50:80:30:127.0.0.4:" + (base + 4) + ":#",
				"PB:*Desk:10:90:80:30:127.0.0.3:" + (base + 3) + ":#",
				"PB:*Me:10:130:80:30:127.0.0.1:" + (base + 1) + ":#");
	}

	/**
	 * The format is a letter followed by the sample rate, so "P8000" gives 8000.0 and "M22050"
	 * gives 22050.0.
	 */
	static float rate(String format) {
		return Float.parseFloat(format.substring(1));
	}

	/** The next audio packets a point receives (an MP3 encoder with nothing to give yet sends empty ones). */
	static byte[][] packets(Peer point, int count) throws Exception {
		// Empty packets are skipped rather than counted, so p always holds count non-empty
		// packets. A 3 second silence yields null and fails the test.
		byte[][] p = new byte[count][];
		for (int i = 0; i < count; i++) {
			do {
				p[i] = point.receive(3000);
				assertNotNull(p[i], "audio packet " + i);
			} while (p[i].length == 0);
		}
		return p;
	}

	/**
	 * Counts matches that do not overlap. After a match the scan jumps past it, so count({0,0,0},
	 * {0,0}) is 1: a match at 0, then i = 2 leaves too few bytes.
	 */
	static int count(byte[] data, byte[] part) {
		int n = 0;
		for (int i = 0; i + part.length <= data.length;) {
			// ByteBuffer.equals compares the remaining bytes of both windows, so this matches part
			// byte for byte at offset i.
			if (ByteBuffer.wrap(data, i, part.length).equals(ByteBuffer.wrap(part))) {
				n++;
				i += part.length;
			} else {
				i++;
			}
		}
		return n;
	}

	static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	@Test
	void pointClicksToggleForceAndRelease() throws Exception {
		Console c = console("Clicks", "P8000", 'U', 6100);
		JButton hall = c.find("Hall", JButton.class);
		// Hall's command socket sits on base + 20, where the console sends the force and release
		// commands.
		try (Peer command = new Peer("127.0.0.2", 6120)) {
			Console.click(hall);
			assertEquals(Color.YELLOW, hall.getBackground());
			// The pauses of 600 ms keep these clicks from counting as the quick double click that
			// forces a point.
			sleep(600);
			Console.click(hall);
			assertEquals(Color.LIGHT_GRAY, hall.getBackground());
			sleep(600);
			Console.click(hall);
			sleep(600);
			// two quick clicks on an active point force it
			Console.click(hall);
			Console.click(hall);
			assertEquals(Color.GREEN, hall.getBackground());
			// The command text ends with a NUL byte, which must be matched as well.
			assertEquals("c=91\0", command.receiveText("c=", 2000));
			Console.click(hall);
			assertEquals(Color.YELLOW, hall.getBackground());
			assertEquals("c=84\0", command.receiveText("c=", 2000));
		}
		JButton me = c.find("Me", JButton.class);
		// The own point turns red by itself. A click on it must neither change the colour nor log
		// a click.
		Console.waitFor(() -> me.getBackground().equals(Color.RED), 3000, "the own point busy");
		int mark = Console.mark();
		Console.click(me);
		assertEquals(Color.RED, me.getBackground());
		sleep(300);
		// Console.mark returns an index into the output, so substring(mark) is everything logged
		// after the click.
		assertTrue(!Console.output().substring(mark).contains("clicked PB [Me]"));
	}

	@Test
	void voiceGoesToActivePointsAndMuteSendsSilence() throws Exception {
		Console c = console("Voice P", "P8000", 'U', 6200);
		try (Peer hall = new Peer("127.0.0.2", 6202)) {
			Console.click(c.find("Hall", JButton.class));
			Console.click(c.find("Desk", JButton.class));
			int mark = Console.mark();
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "started Real Talk with [Hall]");
			// Desk is the operator, so starting voice sends it TALK+ on base + 10 rather than
			// audio.
			Console.waitLog(mark, "sent operator command {<TALK+>[0]} to [Desk->127.0.0.3:6210]");
			byte[][] p = packets(hall, 10);
			// In P8000 each packet holds 320 bytes, that is 160 samples of 16 bits, which is 20 ms
			// at 8000 Hz.
			assertEquals(320, p[9].length);
			assertTrue(Console.isTone(p[9], 8000, true, 440));

			Console.click(c.find("Mute ON", JButton.class));
			sleep(200);
			// Drops packets captured before mute took effect, so only silent packets are checked.
			hall.drain();
			for (byte[] silent : packets(hall, 5)) {
				// A packet is silent when the count of zero bytes equals its length, that is, when
				// every byte is 0.
				assertEquals(silent.length, count(silent, new byte[] { 0 }));
			}
			Console.click(c.find("Mute ON", JButton.class));

			mark = Console.mark();
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "stopped Real Talk with all points by Voice/Page button");
			Console.waitLog(mark, "sent operator command {<TALK->[0]} to [Desk->127.0.0.3:6210]");
			sleep(300);
			hall.drain();
			// Once voice stops, nothing more may arrive within 300 ms after the leftovers are
			// drained.
			assertEquals(null, hall.receive(300));
		}
	}

	@Test
	void voiceFromActivePointIsPlayedAndFromInactiveOneAsksToTalk() throws Exception {
		Console c = console("Hear P", "P8000", 'U', 6300);
		try (Peer hall = new Peer("127.0.0.2", 6302); Peer gate = new Peer("127.0.0.4", 6304)) {
			Console.click(c.find("Hall", JButton.class));
			Console.click(c.find("Start voice", JButton.class));
			sleep(300);
			// 160 big-endian 16-bit samples of a 300 Hz tone, distinct from the 440 Hz captured
			// tone so the two cannot be confused.
			byte[] voice = Console.tone(8000, 300, 160, true);
			for (int i = 0; i < 5; i++) {
				hall.send(voice, 6300);
				sleep(20);
			}
			Console.waitPlayed(work.resolve("Hear P"), b -> count(b, voice) >= 5, "the voice played");

			int mark = Console.mark();
			JButton gateButton = c.find("Gate", JButton.class);
			// Gate was never selected, so its voice must raise a request and turn its button green
			// instead of being played.
			gate.send(voice, 6300);
			Console.waitLog(mark, "VOICE request from [Gate]");
			Console.waitFor(() -> gateButton.getBackground() == Color.GREEN, 3000, "Gate flashing green");
			Console.click(c.find("Start voice", JButton.class));
		}
	}

	/** Starts voice to Hall and returns the packets Hall receives, then stops voice. */
	static byte[][] talk(Console c, Peer hall, int count) throws Exception {
		Console.click(c.find("Hall", JButton.class));
		Console.click(c.find("Start voice", JButton.class));
		return packets(hall, count);
	}

	/**
	 * Converts 16-bit big-endian PCM at 8000 Hz into one byte a sample in the given encoding. The
	 * frame count is pcm.length / 2 because each sample takes two bytes.
	 */
	static byte[] law(byte[] pcm, AudioFormat.Encoding encoding) throws Exception {
		AudioFormat from = new AudioFormat(8000, 16, 1, true, true);
		AudioInputStream in = AudioSystem.getAudioInputStream(encoding, new AudioInputStream(new java.io.ByteArrayInputStream(pcm), from, pcm.length / 2));
		return in.readAllBytes();
	}

	/**
	 * Converts the reverse way, from one byte a sample back to 16-bit big-endian PCM, so a law
	 * packet can be checked with isTone.
	 */
	static byte[] linear(byte[] law, AudioFormat.Encoding encoding) throws Exception {
		AudioFormat from = new AudioFormat(encoding, 8000, 8, 1, 1, 8000, true);
		return AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, true),
				new AudioInputStream(new java.io.ByteArrayInputStream(law), from, law.length)).readAllBytes();
	}

	/**
	 * Builds a 12-byte RTP header: 0x80 for version 2, the payload type, the sequence number, a
	 * timestamp of seq * 160 (160 samples a packet, so seq 3 gives 480) and source 1.
	 */
	static byte[] rtp(int seq, int payloadType, byte[] payload) {
		return ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) payloadType).putShort((short) seq).putInt(seq * 160).putInt(1)
				.put(payload).array();
	}

	@Test
	void lawFormatsSendAndPlayOneByteASample() throws Exception {
		String[][] formats = { { "U8000", "ULAW", "6400" }, { "A8000", "ALAW", "6500" } };
		for (String[] f : formats) {
			AudioFormat.Encoding encoding = new AudioFormat.Encoding(f[1]);
			int base = Integer.parseInt(f[2]);
			String title = "Law " + f[0];
			Console c = console(title, f[0], 'U', base);
			try (Peer hall = new Peer("127.0.0.2", base + 2)) {
				byte[][] p = talk(c, hall, 10);
				// One byte a sample, so 320 bytes are 320 samples, or 40 ms at 8000 Hz.
				assertEquals(320, p[9].length);
				assertTrue(Console.isTone(linear(p[9], encoding), 8000, true, 440));
				// 160 samples hold six whole periods of 300 Hz, so repeats keep the frequency
				byte[] voice = law(Console.tone(8000, 300, 160, true), encoding);
				for (int i = 0; i < 10; i++) {
					// Bare packets alternate with RTP packets of payload type 0, so the console
					// must accept both on the same port.
					hall.send(i % 2 == 0 ? voice : rtp(i, 0, voice), base);
					Thread.sleep(20);
				}
				// 3200 bytes is ten 160-sample packets played as 16-bit PCM.
				Console.waitPlayed(work.resolve(title), b -> b.length >= 3200 && Console.isTone(b, 8000, true, 300), "300 Hz played");
				Console.click(c.find("Start voice", JButton.class));
			}
		}
	}

	@Test
	void littleEndianPcmIsSentAsCaptured() throws Exception {
		Console c = console("Voice F", "F8000", 'U', 6600);
		try (Peer hall = new Peer("127.0.0.2", 6602)) {
			byte[][] p = talk(c, hall, 10);
			assertEquals(320, p[9].length);
			assertTrue(Console.isTone(p[9], 8000, false, 440));
			Console.click(c.find("Start voice", JButton.class));
		}
	}

	@Test
	void rtpPacketsCarryHeaderPayloadTypeAndRisingSequence() throws Exception {
		Console c = console("Voice R", "P8000", 'R', 6700);
		try (Peer hall = new Peer("127.0.0.2", 6702)) {
			byte[][] p = talk(c, hall, 10);
			for (int i = 1; i < p.length; i++) {
				assertEquals(12 + 320, p[i].length);
				assertEquals((byte) 0x80, p[i][0]);
				// The mask drops the marker bit, leaving the payload type 96.
				assertEquals(96, p[i][1] & 0x7F);
				// Comparing as short lets the sequence wrap from 32767 to -32768 and still count
				// as a rise of one.
				assertEquals((short) (ByteBuffer.wrap(p[i - 1]).getShort(2) + 1), ByteBuffer.wrap(p[i]).getShort(2));
			}
			assertTrue(Console.isTone(java.util.Arrays.copyOfRange(p[9], 12, p[9].length), 8000, true, 440));
		}
	}

	@Test
	void rtpSequenceGapsRepeatSmallLossesAndSkipBigOnes() throws Exception {
		Console c = console("Gaps", "P8000", 'R', 6800);
		try (Peer hall = new Peer("127.0.0.2", 6802)) {
			Console.click(c.find("Hall", JButton.class));
			Console.click(c.find("Start voice", JButton.class));
			Thread.sleep(300);
			// Each payload is filled with its own byte (0x11, 0x22, 0x33, 0x44), so count can tell
			// in the played file which packet each run came from.
			byte[][] voice = new byte[4][320];
			// The gaps are 1 (100 to 101), 3 (101 to 104) and 16 (104 to 120).
			int[] seq = { 100, 101, 104, 120 };
			for (int i = 0; i < 4; i++) {
				java.util.Arrays.fill(voice[i], (byte) (0x11 * (i + 1)));
				hall.send(rtp(seq[i], 96, voice[i]), 6800);
				Thread.sleep(200);
			}
			byte[] played = Console.lastPlayed(work.resolve("Gaps"));
			int once = count(played, voice[1]);
			assertTrue(count(played, voice[0]) >= 1 && once >= 1);
			assertTrue(count(played, voice[2]) >= 3 && count(played, voice[2]) > once, "a gap of 3 plays the packet three times");
			assertEquals(0, count(played, voice[3]), "a gap of 16 plays nothing");
		}
	}

	@Test
	void mpegIsSentAsFramesAndOneFramePerRtpPacket() throws Exception {
		Console plain = console("Voice M", "M22050", 'U', 6900);
		try (Peer hall = new Peer("127.0.0.2", 6902)) {
			byte[][] p = talk(plain, hall, 10);
			for (byte[] packet : p) {
				// The first four bytes, read big-endian, must be one of the MP3 frame headers the
				// capture thread knows.
				assertTrue(CaptureThread.POSSIBLE_HEADERS.contains(ByteBuffer.wrap(packet).getInt(0)), "starts with a frame header");
			}
			// the frames sent back are decoded and played
			for (byte[] packet : p) {
				hall.send(packet, 6900);
				Thread.sleep(20);
			}
			Console.waitPlayed(work.resolve("Voice M"), b -> b.length > 8000 && Console.isTone(b, 22050, true, 440), "440 Hz played");
			Console.click(plain.find("Start voice", JButton.class));
		}
		Console rtp = console("Voice MR", "M22050", 'R', 7000);
		try (Peer hall = new Peer("127.0.0.2", 7002)) {
			byte[][] p = talk(rtp, hall, 20);
			for (int i = 1; i < p.length; i++) {
				ByteBuffer b = ByteBuffer.wrap(p[i]);
				assertEquals((byte) 0x80, p[i][0]);
				assertEquals((short) (ByteBuffer.wrap(p[i - 1]).getShort(2) + 1), b.getShort(2));
				// The frame starts after the 12-byte RTP header and four more bytes.
				int header = b.getInt(16);
				assertTrue(CaptureThread.POSSIBLE_HEADERS.contains(header), "frame after a 16-byte header");
				// Bit 9 of the frame header is the padding bit, which adds one byte to the frame.
				int padding = (header >> 9) & 1;
				// At 40 kbit/s and 22050 Hz a frame is 72 * 40000 / 22050 = 130 bytes, or 131 with
				// padding, so each packet holds 146 or 147 bytes.
				assertEquals(16 + 72 * 40000 / 22050 + padding, p[i].length, "one 40 kbit/s frame a packet");
			}
			for (byte[] packet : p) {
				hall.send(packet, 7000);
				Thread.sleep(20);
			}
			Console.waitPlayed(work.resolve("Voice MR"), b -> b.length > 8000 && Console.isTone(b, 22050, true, 440), "440 Hz played");
			Console.click(rtp.find("Start voice", JButton.class));
		}
	}
}
