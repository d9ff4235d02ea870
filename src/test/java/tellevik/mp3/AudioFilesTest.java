/*
 * Runs the console's audio features end to end: file announcements played locally or sent to an
 * active point, talks recorded to MP3 files in RECORDS, recorded files listed and played from a
 * list window, and the speaker volume slider. Each test starts its own console through console(),
 * which joins five shared config lines with the test's own lines. It also points the capture and
 * playback system properties at files under the shared temp folder. Tests press Swing controls
 * through Console helpers, wait for log text printed after a mark, and check sound by decoding it
 * and running Console.isTone. Peer objects on loopback addresses receive the voice packets or send
 * them in.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Port;
import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12, 13, 14 and 16: announcements, recording, records playback, speaker volume. */
class AudioFilesTest {
	/**
	 * Shared temp folder, created once for all tests; each console's playback goes to a subfolder
	 * named after its title, so lastPlayed for one test does not see another test's files.
	 */
	static Path work;
	/**
	 * Relative path, resolved against the working directory; the console's log names these files
	 * as ./RECORDS/..., and newRecord and the records test read the same folder.
	 */
	static final Path RECORDS = Paths.get("RECORDS");

	@BeforeAll
	static void setUp() throws Exception {
		work = Files.createTempDirectory("audio");
	}

	static Console console(String title, String format, int base, String... more) throws Exception {
		float rate = Float.parseFloat(format.substring(1));
		System.setProperty("stub.capture.wav", Console.toneWav(work, rate, 440, true).toString());
		System.setProperty("stub.playback.dir", work.resolve(title).toString());
		String[] lines = { "IC::700:500:" + format + ":U:" + base + ":" + (base + 10) + ":0:" + (base + 20) + ":::" + title + "::#",
				"VB:Start voice:200:10:100:30:Stop voice::#", "RB:Start record:200:50:100:30:Stop record::#",
				"PB:Hall=1:10:10:80:30:127.0.0.2:" + (base + 2) + ":#", "PB:Pair:10:50:80:30:127.0.0.4:" + (base + 4) + ":127.0.0.5:" + (base + 5) + ":#" };
		// copyOf pads the array with nulls up to the combined length, and arraycopy then fills
		// those slots with the test's own lines after the shared five.
		String[] all = java.util.Arrays.copyOf(lines, lines.length + more.length);
		System.arraycopy(more, 0, all, lines.length, more.length);
		return Console.start(title, all);
	}

	/** Encodes PCM to an MP3 file through the codec stand-in. */
	static Path mp3(Path file, byte[] pcm, float rate) throws Exception {
		// The frame count is pcm.length / 2 because each mono 16-bit sample takes two bytes; the
		// input is read as signed big-endian.
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(rate, 16, 1, true, true), pcm.length / 2);
		// Asks AudioSystem to convert to MPEG1L3 at the same rate, leaving sample size, frame size
		// and frame rate unspecified (-1).
		AudioInputStream enc = AudioSystem.getAudioInputStream(new AudioFormat(new AudioFormat.Encoding("MPEG1L3"), rate, -1, 1, -1, -1, false), in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Copies until read returns 0 or -1, so the whole encoded output ends up in the file.
		while ((n = enc.read(b)) > 0) {
			out.write(b, 0, n);
		}
		Files.write(file, out.toByteArray());
		return file;
	}

	/** Decodes an MP3 file to 16-bit big-endian PCM. */
	static byte[] decode(Path file, int[] channels) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile());
		AudioFormat f = in.getFormat();
		// The channel count is handed back through the one-element array, since the method already
		// returns the samples.
		channels[0] = f.getChannels();
		// Converts to signed 16-bit big-endian at the file's own rate and channel count, which is
		// the layout channel() and isTone(..., true, ...) expect.
		return AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, true), in).readAllBytes();
	}

	/**
	 * Takes one channel out of interleaved 16-bit stereo. Each frame is 4 bytes: channel 0 (left)
	 * starts at offset 0 and channel 1 (right) at offset 2. For example, 8 stereo bytes give 4
	 * bytes, and ByteBuffer's default big-endian order matches decode().
	 */
	static byte[] channel(byte[] stereo, int ch) {
		ByteBuffer in = ByteBuffer.wrap(stereo), out = ByteBuffer.allocate(stereo.length / 2);
		for (int i = 2 * ch; i + 1 < stereo.length; i += 4) {
			out.putShort(in.getShort(i));
		}
		return out.array();
	}

	static void doubleClick(java.awt.List list, int row) throws Exception {
		// Runs on the event thread and waits, so the list's action handler has run before the test
		// continues; an ACTION_PERFORMED on a java.awt.List is what a double-click on a row
		// produces.
		SwingUtilities.invokeAndWait(() -> {
			list.select(row);
			list.dispatchEvent(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, list.getItem(row)));
		});
	}

	/** Whether this process holds the file open. */
	static boolean opened(Path file) {
		// Each entry under /proc/self/fd is a symlink to a file the process has open. This works
		// only on systems with that folder; elsewhere Files.list throws and the outer catch turns
		// that into an AssertionError.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					// The file is compared with the link target as an absolute path, so a relative
					// argument still matches.
					return Files.readSymbolicLink(fd).equals(file.toAbsolutePath());
				} catch (Exception e) {
					return false; // closed meanwhile
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Path newRecord(String suffix, long after) throws Exception {
		try (Stream<Path> files = Files.list(RECORDS)) {
			// Keeps files whose names end with the suffix and whose modification time is at most
			// one second before the talk started, so a file stamped slightly earlier than the
			// start still counts. It returns null when none match, and any one match when several
			// do, because Files.list has no set order.
			return files.filter(p -> p.toString().endsWith(suffix) && p.toFile().lastModified() >= after - 1000).findFirst().orElse(null);
		}
	}

	@Test
	void announcementsPlayAndSendInVoiceMode() throws Exception {
		// One second of 700 Hz at 8000 Hz, little-endian, in its own subfolder.
		Path wav = Console.toneWav(Files.createDirectories(work.resolve("ann")), 8000, 700, false);
		// Two seconds (22050 * 2 samples) of 500 Hz at 22050 Hz, encoded to MP3.
		Path mp3 = mp3(work.resolve("ann.mp3"), Console.tone(22050, 500, 22050 * 2, true), 22050);
		Console c = console("Announce", "P8000", 7900, "AB:Welcome:300:10:80:30:Playing:" + wav + ":#", "AB:Music:300:50:80:30:On air:" + mp3 + ":#");
		JButton welcome = c.find("Welcome", JButton.class);
		// The mark is taken before the click, so waitLog searches only output printed afterwards.
		int mark = Console.mark();
		Console.click(welcome);
		// Text and colour can be checked at once because click returns only after the button's
		// handler has run on the event thread.
		assertEquals("Playing", welcome.getText());
		assertEquals(Color.YELLOW, welcome.getBackground());
		Console.waitLog(mark, "playing has finished for file " + wav);
		Console.waitFor(() -> welcome.getText().equals("Welcome"), 3000, "Welcome back");
		Console.waitFor(() -> !opened(wav), 3000, "the played file closed");
		// The played bytes are checked as little-endian 8000 Hz data holding 700 Hz, the WAV's own
		// layout.
		assertTrue(Console.isTone(Console.lastPlayed(work.resolve("Announce")), 8000, false, 700));

		JButton music = c.find("Music", JButton.class);
		Console.click(music);
		Console.waitLog(mark, "playing: " + mp3);
		// More than 8000 bytes must have been played before the tone check, so a short first chunk
		// does not decide the result.
		Console.waitPlayed(work.resolve("Announce"), b -> b.length > 8000 && Console.isTone(b, 22050, true, 500), "the MP3 played");
		// A second click on a playing button stops it and puts the original text back.
		Console.click(music);
		assertEquals("Music", music.getText());
		Console.waitLog(mark, "playing has finished for file");

		// in voice mode a file in the line's own format goes to the active points instead of the mic
		try (Peer hall = new Peer("127.0.0.2", 7902)) {
			Console.click(c.find("Hall=1", JButton.class));
			Console.click(c.find("Start voice", JButton.class));
			// A packet arriving at Hall shows the talk has started before the announcement is
			// pressed.
			assertNotNull(hall.receive(3000));
			Console.click(welcome);
			Console.waitLog(mark, "File " + wav + " is possible for announcement");
			// Early packets carry the 440 Hz mic tone. The loop polls up to one second per packet
			// and passes only when a packet holds the 700 Hz announcement as big-endian 8000 Hz
			// samples, within five seconds in all.
			Console.waitFor(() -> {
				try {
					byte[] p = hall.receive(1000);
					return p != null && Console.isTone(p, 8000, true, 700);
				} catch (Exception e) {
					return false;
				}
			}, 5000, "the announcement sent to Hall");
			// The talk is stopped before the try block closes the Peer.
			Console.click(c.find("Start voice", JButton.class));
		}
	}

	@Test
	void talksAreRecordedToMp3() throws Exception {
		Console c = console("Record", "P8000", 8000);
		try (Peer hall = new Peer("127.0.0.2", 8002); Peer pair = new Peer("127.0.0.4", 8004)) {
			// Recording is switched on before the talk starts, so the talk gets a record file.
			Console.click(c.find("Start record", JButton.class));
			// a single-address point: mic and remote side in two channels
			long start = System.currentTimeMillis();
			int mark = Console.mark();
			Console.click(c.find("Hall=1", JButton.class));
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "started Real Talk with [Hall=1]");
			// 160 samples at 8000 Hz is 20 ms of 300 Hz. It is sent 150 times, 20 ms apart, which
			// gives about three seconds from Hall.
			byte[] voice = Console.tone(8000, 300, 160, true);
			for (int i = 0; i < 150; i++) {
				hall.send(voice, 8000);
				Thread.sleep(20);
			}
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "' is closed");
			Path stereo = newRecord("_[Hall=1]_S.mp3", start);
			assertNotNull(stereo, "RECORDS/<time>_[Hall=1]_S.mp3");
			// Name layout: six two- or four-digit time fields, then [Hall=1] and _S for the
			// two-channel record.
			assertTrue(stereo.getFileName().toString().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\[Hall=1\\]_S\\.mp3"));
			int[] channels = new int[1];
			byte[] pcm = decode(stereo, channels);
			assertEquals(2, channels[0]);
			// Left must hold the capture tone (440 Hz) and right the 300 Hz packets that Hall
			// sent.
			assertTrue(Console.isTone(channel(pcm, 0), 8000, true, 440), "mic on the left");
			assertTrue(Console.isTone(channel(pcm, 1), 8000, true, 300), "remote side on the right");

			// a point of two addresses: the mic alone
			start = System.currentTimeMillis();
			mark = Console.mark();
			// Hall=1 is clicked again and Pair chosen, so the next talk, as the log check below
			// confirms, is with Pair.
			Console.click(c.find("Hall=1", JButton.class));
			Console.click(c.find("Pair", JButton.class));
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "started Real Talk with [Pair");
			// 2.5 seconds of mic tone to fill the one-channel record.
			Thread.sleep(2500);
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "' is closed");
			// The suffix "]_M.mp3" matches the Pair record, whose name ends in the point's name, a
			// bracket and _M.
			Path mono = newRecord("]_M.mp3", start);
			assertNotNull(mono);
			pcm = decode(mono, channels);
			assertEquals(1, channels[0]);
			assertTrue(Console.isTone(pcm, 8000, true, 440));
		}
	}

	@Test
	void mpegTalksRecordTheSentAndTheReceivedFrames() throws Exception {
		// Two seconds of 300 Hz at 22050 Hz, encoded to MP3; its raw bytes are later sent as
		// frames from Hall.
		byte[] answer = Files.readAllBytes(mp3(work.resolve("answer.mp3"), Console.tone(22050, 300, 22050 * 2, true), 22050));
		Console c = console("Record M", "M22050", 8100);
		try (Peer hall = new Peer("127.0.0.2", 8102)) {
			Console.click(c.find("Start record", JButton.class));
			long start = System.currentTimeMillis();
			int mark = Console.mark();
			JButton hallButton = c.find("Hall=1", JButton.class);
			Console.click(hallButton);
			Console.click(c.find("Start voice", JButton.class));
			Console.waitLog(mark, "started Real Talk with [Hall=1]");
			// Two seconds in which the console sends mic frames, which form the start of the
			// record.
			Thread.sleep(2000);
			// forced, Hall talks and the console listens: its frames go to the record
			Console.click(hallButton);
			Console.click(hallButton);
			// Green confirms the console is now listening to Hall before any frames are sent.
			assertEquals(Color.GREEN, hallButton.getBackground());
			Thread.sleep(600);
			// The MP3 bytes are sent in 262-byte slices, 25 ms apart; the last slice is shorter
			// when the length is not a multiple of 262.
			for (int i = 0; i < answer.length; i += 262) {
				hall.send(java.util.Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 262)), 8100);
				Thread.sleep(25);
			}
			// Stopping the recording closes the record file, which the log check below waits for.
			Console.click(c.find("Start record", JButton.class));
			Console.waitLog(mark, "' is closed");
			Path record = newRecord("_[Hall=1]_M.mp3", start);
			assertNotNull(record);
			int[] channels = new int[1];
			byte[] pcm = decode(record, channels);
			// One third of the decoded length, rounded down to even so the slices start on a
			// sample boundary: 1001 bytes gives 333, then 332.
			int third = pcm.length / 3 & ~1;
			// The first third must be the sent 440 Hz frames and the last third the received 300
			// Hz frames; the middle third, where the switch happens, is not checked.
			assertTrue(Console.isTone(java.util.Arrays.copyOfRange(pcm, 0, third), 22050, true, 440), "sent frames first");
			assertTrue(Console.isTone(java.util.Arrays.copyOfRange(pcm, 2 * third, pcm.length), 22050, true, 300), "received frames last");
			Console.click(c.find("Start voice", JButton.class));
		}
	}

	@Test
	void recordsAreListedPlayedAndStopped() throws Exception {
		// Both files are written before the console starts, so the records window lists them. Each
		// holds 20 seconds of 300 Hz, long enough to still be playing when it is stopped.
		Files.createDirectories(RECORDS);
		byte[] long300 = Console.tone(22050, 300, 22050 * 20, true);
		mp3(RECORDS.resolve("2026_01_02_03_04_05_[Gate]_M.mp3"), long300, 22050);
		mp3(RECORDS.resolve("zz other.mp3"), long300, 22050);
		Console c = console("Records", "P8000", 8200, "YB:Show records:300:10:100:30:Hide records::#", "YW:records:420:10:250:100:12:0:16777215:#");
		Console.click(c.find("Show records", JButton.class));
		java.awt.List list = null;
		// After Show records the list becomes visible; the last visible AWT List in the content
		// pane is taken.
		for (java.awt.Component k : c.frame.getContentPane().getComponents()) {
			if (k instanceof java.awt.List && k.isVisible()) {
				list = (java.awt.List) k;
			}
		}
		assertNotNull(list);
		java.util.List<String> rows = java.util.Arrays.asList(list.getItems());
		// The dated file is listed as date, time and the rest of the name without the extension;
		// the other file is listed by its name without ".mp3".
		int dated = rows.indexOf("2026/01/02 03:04:05 [Gate]_M");
		int other = rows.indexOf("zz other");
		assertTrue(dated >= 0 && other >= 0, rows.toString());

		// Effectively final copy for use inside the lambdas.
		java.awt.List l = list;
		int mark = Console.mark();
		doubleClick(l, dated);
		Console.waitLog(mark, "playing: ./RECORDS/2026_01_02_03_04_05_[Gate]_M.mp3");
		Console.waitPlayed(work.resolve("Records"), b -> Console.isTone(b, 22050, true, 300), "the record played");
		// Selecting another row while a record plays stops it, as the two log lines below confirm.
		SwingUtilities.invokeAndWait(() -> {
			l.select(other);
			l.dispatchEvent(new ItemEvent(l, ItemEvent.ITEM_STATE_CHANGED, other, ItemEvent.SELECTED));
		});
		Console.waitLog(mark, "current playing is stopped by click");
		Console.waitLog(mark, "playing has finished for file");

		doubleClick(l, dated);
		int again = Console.mark();
		Console.waitLog(again, "playing: ./RECORDS/2026_01_02");
		// Hiding the records window with its button also stops playback and hides the list.
		Console.click(c.find("Show records", JButton.class));
		Console.waitLog(again, "current playing is stopped by button");
		assertTrue(!l.isVisible());
	}

	@Test
	void speakerVolumeSliderSetsThePort() throws Exception {
		// The SV line adds the vertical scroll bar that drives the speaker port.
		Console c = console("Volume", "P8000", 8300, "SV:sv:300:10:20:200::#");
		JScrollBar slider = null;
		for (java.awt.Component k : c.frame.getContentPane().getComponents()) {
			if (k instanceof JScrollBar) {
				slider = (JScrollBar) k;
			}
		}
		assertNotNull(slider, "slider for the speaker port");
		assertEquals(JScrollBar.VERTICAL, slider.getOrientation());
		JScrollBar s = slider;
		// Setting 30 on the bar must leave the speaker port's VOLUME control at 0.30.
		SwingUtilities.invokeAndWait(() -> s.setValue(30));
		Port port = (Port) AudioSystem.getLine(Port.Info.SPEAKER);
		assertEquals(0.30f, ((FloatControl) port.getControl(FloatControl.Type.VOLUME)).getValue(), 0.001);
	}
}
