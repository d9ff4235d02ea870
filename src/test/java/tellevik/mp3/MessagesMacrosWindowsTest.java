/*
 * Drives a running console through its buttons, windows, keys and UDP traffic, and checks what it
 * sends, shows and logs. Each test builds a config with console(), which puts an IC line and the
 * three points from points() ahead of the test's own lines and starts it through Console.start.
 * Peer sockets bound to the points' loopback addresses then receive what the console sends, or
 * send it replies. force, key and select act on Swing and AWT controls on the event thread.
 * Console.mark with waitLog reads only log text written after the mark, so a mark must be taken
 * before the action whose log line is awaited.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Jobs 6, 7, 8, 9 and 15 and the keys of job 2. */
class MessagesMacrosWindowsTest {

	static String[] points(int base) {
		return new String[] { "PB:Hall=1:10:10:80:30:127.0.0.2:" + (base + 2) + ":#", "PB:Gate=2:10:50:80:30:127.0.0.4:" + (base + 4) + ":#",
				"PB:*Me=9:10:90:80:30:127.0.0.1:" + (base + 1) + ":#" };
	}

	static Console console(String title, int base, String... lines) throws Exception {
		String[] p = points(base);
		String[] all = new String[1 + p.length + lines.length];
		all[0] = "IC::700:500:P8000:U:" + base + ":" + (base + 10) + ":0:" + (base + 20) + ":::" + title + "::#";
		// The assembled config is ordered as the IC line first, then the three points, then the
		// caller's own lines.
		System.arraycopy(p, 0, all, 1, p.length);
		System.arraycopy(lines, 0, all, 1 + p.length, lines.length);
		return Console.start(title, all);
	}

	/**
	 * Clicks a point, waits 600 ms and then clicks it twice more. The test requires this sequence
	 * to leave the button GREEN, the state that Clear All undoes in the clear test.
	 */
	static void force(Console c, String point) throws Exception {
		JButton b = c.find(point, JButton.class);
		Console.click(b);
		Thread.sleep(600);
		Console.click(b);
		Console.click(b);
		assertEquals(Color.GREEN, b.getBackground());
	}

	static void key(java.awt.Component target, int code) throws Exception {
		// invokeAndWait dispatches the key press on the event thread and returns only after the
		// component's key handling has run, so a check made right after sees its effect.
		SwingUtilities.invokeAndWait(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	static void select(java.awt.List list, int row) throws Exception {
		// Toggles the row and then raises the item event by hand, because programmatic select and
		// deselect on an AWT List fire no ItemEvent. The event always says SELECTED, even when the
		// row was just deselected.
		SwingUtilities.invokeAndWait(() -> {
			if (list.isIndexSelected(row)) {
				list.deselect(row);
			} else {
				list.select(row);
			}
			list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, row, ItemEvent.SELECTED));
		});
	}

	@Test
	void messagesGoToActivePointsSocketsAndLocalCommands() throws Exception {
		Path out = Files.createTempDirectory("commands");
		Console c = console("Messages", 7400, "MB:Open:100:10:80:30:c=1:#", "MB:Direct:100:50:80:30:hello:127.0.0.5:7405:Hall=1::2:#",
				"MB:Once:100:90:80:30:>touch " + out + "/once:#", "MB:Each:100:130:80:30:>touch " + out + "/<NAME>-<IP>:#",
				"MB:Hex:100:170:80:30:#0001<ID><BM>:#", "MB:High:100:210:80:30:#<ID>FF7F:#", "MB:Bm:100:250:80:30:#<BM>:#");
		// Hall's and Gate's peers listen on base+20 = 7420, while the socket peer takes the
		// address and port named in the Direct line.
		try (Peer hall = new Peer("127.0.0.2", 7420); Peer gate = new Peer("127.0.0.4", 7420); Peer socket = new Peer("127.0.0.5", 7405)) {
			// the direct message goes to its sockets at once and then every 2 s
			assertEquals("hello\0", socket.receiveText("hello", 3000));
			// Hall=1 is named in the Direct line, so it gets hello although it has not been
			// clicked yet.
			assertEquals("hello\0", hall.receiveText("hello", 3000));
			long first = System.currentTimeMillis();
			assertEquals("hello\0", socket.receiveText("hello", 4000));
			// The next hello must come more than 1 s after the first, which shows it is the timed
			// repeat and not a second copy of the first send.
			assertTrue(System.currentTimeMillis() - first > 1000);

			Console.click(c.find("Hall=1", JButton.class));
			Console.click(c.find("Open", JButton.class));
			assertEquals("c=1\0", hall.receiveText("c=1", 2000));
			// Clicking Hall=1 made it active, so Open's c=1 reaches Hall only, and the unclicked
			// Gate gets nothing within 300 ms.
			assertEquals(null, gate.receive(300), "a passive point gets nothing");

			Console.click(c.find("Once", JButton.class));
			Console.click(c.find("Each", JButton.class));
			Console.waitFor(() -> Files.exists(out.resolve("once")) && Files.exists(out.resolve("Hall=1-127.0.0.2")), 5000, "local commands");
			assertFalse(Files.exists(out.resolve("Gate=2-127.0.0.4")));

			Console.click(c.find("Hex", JButton.class));
			byte[] hex;
			// Loops past other datagrams, such as the repeating hello, until one of the expected
			// 132 bytes arrives.
			do {
				hex = hall.receive(2000);
				assertNotNull(hex);
			} while (hex.length != 4 + 128);
			byte[] expected = new byte[4 + 128];
			// The expected bytes are 00 01 as written, then the own id 9 as the little-endian pair
			// 9 0, then a 128-byte bitmap whose first byte 0x80 marks Hall=1 and whose other bytes
			// stay zero.
			System.arraycopy(new byte[] { 0x00, 0x01, 9, 0, (byte) 0x80 }, 0, expected, 0, 5);
			assertArrayEquals(expected, hex, "bytes as given, own id 9 and the bitmap of Hall=1");
			Console.click(c.find("High", JButton.class));
			do {
				hex = hall.receive(2000);
				assertNotNull(hex);
			} while (hex.length != 4);
			// With <ID> first, the pair 9 0 leads and FF 7F follows, four bytes in all.
			assertArrayEquals(new byte[] { 9, 0, (byte) 0xFF, 0x7F }, hex, "<ID> at the start");
			Console.click(c.find("Bm", JButton.class));
			do {
				hex = hall.receive(2000);
				assertNotNull(hex);
			} while (hex.length != 128);
			// <BM> alone is the 128-byte bitmap, the same as bytes 4 to 131 of the Hex message.
			assertArrayEquals(Arrays.copyOfRange(expected, 4, 132), hex, "<BM> at the start");
		}
	}

	@Test
	void clearAllReleasesForcedAndDeactivatesActivePoints() throws Exception {
		Console c = console("Clear", 7500, "CB:Clear All:300:10:100:30:::#", "PG:Start page:300:50:100:30:Stop page:100:127.0.0.5:7505:7506:7507:#");
		try (Peer hall = new Peer("127.0.0.2", 7520); Peer gate = new Peer("127.0.0.4", 7504); Peer page = new Peer("127.0.0.5", 7506)) {
			force(c, "Hall=1");
			// Forcing Hall=1 sends it c=91, and Clear All must then send it c=84.
			assertEquals("c=91\0", hall.receiveText("c=", 2000));
			Console.click(c.find("Gate=2", JButton.class));
			int mark = Console.mark();
			gate.send("RING", 7510);
			// Gate=2 is now both active and ringing, so Clear All has a ring and an active point
			// to clear as well as the forced Hall.
			Console.waitLog(mark, "local RING request from [Gate=2]");
			Console.click(c.find("Clear All", JButton.class));
			assertEquals("c=84\0", hall.receiveText("c=", 2000));
			byte[] barp = page.receive(2000);
			assertNotNull(barp);
			// Byte 5 of the BARP datagram holds its kind, and Clear All's message to the paging
			// device has kind 8.
			assertEquals(8, barp[5]);
			for (String name : new String[] { "Hall=1", "Gate=2" }) {
				JButton b = c.find(name, JButton.class);
				// Each point must return to LIGHT_GRAY on BLACK, the same background a point shows
				// after being toggled back to passive in the windows test.
				Console.waitFor(() -> b.getBackground().equals(Color.LIGHT_GRAY) && b.getForeground().equals(Color.BLACK), 3000, name + " cleared");
			}
		}
	}

	@Test
	void macrosActOnEveryKindOfControl() throws Exception {
		// Go's elements do the following: +Gate=2 activates Gate, ~Hall=1 hides Hall, #Label#0=
		// sets Label's text with <TIME> and <DATE> filled in, #Clear All#1=333 moves Clear All to
		// x 333, #Ann#0= renames Ann, Open clicks Open, and =Mac2 shows Mac2, which its ~ prefix
		// hid at start. Auto fires on log text containing RING request, and Rx fires on log lines
		// matching its regex.
		Console c = console("Macros", 7600, "CB:Clear All:300:10:100:30:::#", "MB:Open:100:10:80:30:c=1:#", "MB:Once:100:50:80:30:noop:#",
				"LL:Label:100:300:200:30:#", "AB:Ann:100:90:80:30:Playing:none.wav:#",
				"XB:Go:500:10:80:30::+Gate=2:~Hall=1:#Label#0=At <TIME> on <DATE>:#Clear All#1=333:#Ann#0=Renamed:Open:=Mac2:#",
				"XB:~Mac2:500:50:80:30::#", "XB:Auto:500:90:80:30:RING request:-Gate=2:#", "XB:Rx:500:130:80:30:#.*clicked MB \\[Once\\].*:=Hall=1:#",
				"XB:MACRO:500:170:80:30::#", "XB:Bad:500:210:80:30:#[:#");
		try (Peer gate = new Peer("127.0.0.4", 7620)) {
			JButton hall = c.find("Hall=1", JButton.class);
			JButton gateButton = c.find("Gate=2", JButton.class);
			JButton mac2 = c.find("Mac2", JButton.class);
			assertFalse(mac2.isVisible());
			Console.click(c.find("Go", JButton.class));
			Console.waitFor(() -> gateButton.getBackground().equals(Color.YELLOW), 3000, "Gate activated");
			assertFalse(hall.isVisible());
			// The label must show a two-digit hour, minute and second, then three two-digit date
			// fields separated by slashes.
			assertTrue(c.find("Label", JLabel.class).getText().matches("At \\d\\d:\\d\\d:\\d\\d on \\d\\d/\\d\\d/\\d\\d"));
			assertEquals(333, c.find("Clear All", JButton.class).getX());
			assertEquals("Renamed", c.find("Ann", JButton.class).getText());
			assertTrue(mac2.isVisible());
			// The same macro activated Gate, so the Open it clicks reaches Gate's peer.
			assertEquals("c=1\0", gate.receiveText("c=1", 2000), "Open clicked by the macro");

			// a log line with the event's text fires Auto, one matching the regex fires Rx
			int mark = Console.mark();
			gate.send("RING", 7610);
			// The RING from Gate writes a log line containing RING request; that fires Auto, whose
			// -Gate=2 makes Gate passive.
			Console.waitLog(mark, "PB [Gate=2] is passive now by XB [Auto]");
			Console.click(c.find("Once", JButton.class));
			// Clicking Once logs a line that Rx's regex matches, and its =Hall=1 shows the Hall
			// that Go hid.
			assertTrue(hall.isVisible());

			// an external MACRO message replaces the elements of MACRO and runs them
			try (Peer remote = new Peer("127.0.0.6", 7606)) {
				// The datagram ends in a zero byte. Its elements, +Hall=1 and #Label#0=remote,
				// become MACRO's new elements and run at once.
				remote.send("MACRO:+Hall=1:#Label#0=remote:\0", 7610);
			}
			Console.waitLog(mark, "gotten external macro");
			Console.waitFor(() -> "remote".equals(c.find("Label", JLabel.class).getText()), 3000, "label set by MACRO");
			Console.waitFor(() -> hall.getBackground().equals(Color.YELLOW), 3000, "Hall activated by MACRO");
		}
	}

	@Test
	void labelsShowTextImagesAndReplies() throws Exception {
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		// The picture is written to the working directory, because the LL line names it by a
		// relative path.
		ImageIO.write(image, "png", Paths.get("label-picture.png").toFile());
		Console c = console("Labels", 7700, "LL:Plain text:100:10:150:30:#", "LL:label-picture.png:100:50:20:10:#",
				"LL:/Hall=1/<T>:100:90:150:30:#", "LL:/127.0.0.6/:100:130:150:30:#");
		assertEquals("Plain text", c.find("Plain text", JLabel.class).getText());
		JLabel picture = c.find("label-picture.png", JLabel.class);
		// A label naming an image file shows the 20-pixel-wide image and no text.
		assertEquals("", picture.getText());
		assertEquals(20, picture.getIcon().getIconWidth());
		try (Peer hall = new Peer("127.0.0.2", 7702); Peer other = new Peer("127.0.0.6", 7706)) {
			int mark = Console.mark();
			// The text between <T> and </T> in Hall's reply, here open, becomes the tagged label's
			// text.
			hall.send("state <T>open</T> more\0", 7710);
			JLabel tagged = c.find("/Hall=1/<T>", JLabel.class);
			Console.waitFor(() -> "open".equals(tagged.getText()), 3000, "tagged label");
			// the end tag is the one after the beginning tag
			hall.send("</T> <T>shut</T>\0", 7710);
			// In the reply "</T> <T>shut</T>" the first </T> comes before any <T> and is passed
			// over, leaving shut.
			Console.waitFor(() -> "shut".equals(tagged.getText()), 3000, "tagged label after an earlier end tag");
			other.send("whole reply\0", 7710);
			JLabel whole = c.find("/127.0.0.6/", JLabel.class);
			Console.waitFor(() -> "whole reply".equals(whole.getText()), 3000, "whole-reply label");
			// Only log text after the mark is checked, so this confirms that none of these replies
			// was taken as a ring.
			assertFalse(Console.output().substring(mark).contains("local RING request"), "a label reply is no ring");
		}
	}

	@Test
	void windowsButtonsRowsAndKeys() throws Exception {
		// The LB, EB and TB buttons show and hide the LOG, events and table windows declared by
		// LW, EW and TW, and all three windows start hidden.
		Console c = console("Windows", 7800, "CB:Clear All:300:10:100:30:::#", "MB:Open:100:10:80:30:c=1:#",
				"LB:Show LOG:300:50:100:30:Hide LOG::#", "LW:log:420:10:250:150::0:16777215:#",
				"EB:Show events:300:90:100:30:Hide events::#", "EW:events:420:170:250:80:12:0:16777215:#",
				"TB:Show table:300:130:100:30:Hide table::#", "TW:table:420:260:250:80:12:0:16777215:#");
		TextArea log = null;
		java.awt.List table = null, events = null;
		// The windows are AWT components in the frame's content pane: a TextArea for the log and
		// two Lists, told apart by the table's row count of 3.
		for (java.awt.Component k : c.frame.getContentPane().getComponents()) {
			if (k instanceof TextArea) {
				log = (TextArea) k;
			} else if (k instanceof java.awt.List && ((java.awt.List) k).getRows() == 3) {
				table = (java.awt.List) k;
			} else if (k instanceof java.awt.List) {
				events = (java.awt.List) k;
			}
		}
		assertFalse(log.isVisible() || table.isVisible() || events.isVisible());
		Console.click(c.find("Show LOG", JButton.class));
		Console.click(c.find("Show events", JButton.class));
		Console.click(c.find("Show table", JButton.class));
		assertTrue(log.isVisible() && table.isVisible() && events.isVisible());
		assertTrue(log.getText().contains("end of initialization"));
		java.awt.List t = table;
		// Table rows read as name, padding and state, here Hall=1 passive and the console's own
		// Me=9 busy.
		Console.waitFor(() -> t.getItem(0).startsWith("Hall=1 > passive") && t.getItem(2).startsWith("Me=9   > busy"), 3000, "table rows");

		JButton hall = c.find("Hall=1", JButton.class);
		select(table, 0);
		// select waits for the event thread, so Hall's colour has already changed when it returns.
		assertEquals(Color.YELLOW, hall.getBackground(), "a table row toggles its point");
		Console.waitFor(() -> t.getItem(0).startsWith("Hall=1 > active"), 3000, "table shows active");
		java.awt.List e = events;
		// Activating Hall also puts an event row at index 0, and selecting that row toggles Hall
		// back to passive.
		Console.waitFor(() -> e.getItem(0).contains("Hall=1 > active"), 4000, "event row");
		select(events, 0);
		Console.waitFor(() -> hall.getBackground().equals(Color.LIGHT_GRAY), 3000, "an event row toggles its point");

		try (Peer hallPeer = new Peer("127.0.0.2", 7820)) {
			Thread.sleep(600);
			Console.click(hall);
			// Enter sends the first MB message, Open's c=1, to the now active Hall, and Esc then
			// clears Hall back to LIGHT_GRAY.
			key(hall, KeyEvent.VK_ENTER);
			assertEquals("c=1\0", hallPeer.receiveText("c=1", 2000), "Enter sends the first message");
			key(hall, KeyEvent.VK_ESCAPE);
			assertEquals(Color.LIGHT_GRAY, hall.getBackground(), "Esc clears");
		}
		JButton gate = c.find("Gate=2", JButton.class);
		SwingUtilities.invokeAndWait(() -> hall.requestFocusInWindow());
		Console.waitFor(hall::hasFocus, 3000, "focus on Hall");
		// Down and Up move the focus between the neighbouring points Hall=1 and Gate=2.
		key(hall, KeyEvent.VK_DOWN);
		Console.waitFor(gate::hasFocus, 3000, "Down moves the focus to Gate");
		key(gate, KeyEvent.VK_UP);
		Console.waitFor(hall::hasFocus, 3000, "Up moves it back");

		Console.click(c.find("Show LOG", JButton.class));
		Console.click(c.find("Show events", JButton.class));
		Console.click(c.find("Show table", JButton.class));
		assertFalse(log.isVisible() || table.isVisible() || events.isVisible());
		// Hiding only makes the windows invisible; the log stays in the content pane.
		assertTrue(Arrays.asList(c.frame.getContentPane().getComponents()).contains(log));
	}
}
