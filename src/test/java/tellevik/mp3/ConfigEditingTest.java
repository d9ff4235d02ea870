/*
 * Opens each configuration dialog from the console's right-click menu, edits fields, saves or
 * deletes, and reads the config file back to check the exact line written. The tests cover every
 * element kind, message and point dialogs with their socket sub-dialogs, the IC dialog, and
 * Restart, which must rebuild the window from the saved file. Every dialog is reached through
 * Console.menu and Console.window, its fields are set on the event thread, and line() fetches the
 * first config line with a given start. Deleted elements stay in the file as lines led by '#', and
 * trailing comments must survive a save. settle() gives the console's one-second cycle time to
 * write geometry into an open dialog before Save is pressed.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 17 and 18: config editing from the right-click menu, restart. */
class ConfigEditingTest {

	@BeforeAll
	static void setUp() {
		// Set once, before any console in this class starts, to a loopback address.
		System.setProperty("icgraph.broadcast", "127.0.0.7");
	}

	static String ic(int base, int width, String title) {
		// The trailing "# my comment" lets tests check that a rewritten IC line keeps its comment;
		// ic(8600, 640, ...) is the exact line expected after saving width 640.
		return "IC::" + width + ":500:P8000:U:" + base + ":" + (base + 10) + ":0:" + (base + 20) + ":::" + title + "::# my comment";
	}

	static String line(Console c, String start) throws Exception {
		// Splits the file on '\n' and returns the first line with that start, or null when none
		// has it.
		return Arrays.stream(c.configText().split("\n")).filter(l -> l.startsWith(start)).findFirst().orElse(null);
	}

	/**
	 * Saves once the console's one-second cycle has copied the test frame's geometry into the
	 * dialog (it writes those fields from its own thread); a new element's width follows the test
	 * frame, whose minimum may exceed the default 60.
	 */
	static void save(Window dialog) throws Exception {
		settle();
		Console.click(Console.button(dialog, "Save"));
		Console.waitFor(() -> !dialog.isShowing(), 3000, "dialog closed");
	}

	/** Waits for the console's one-second cycle, which writes the dialog's geometry fields from its own thread. */
	static void settle() throws InterruptedException {
		// 1.5 seconds, so at least one full one-second cycle passes.
		Thread.sleep(1500);
	}

	/** Clicks Edit, which opens the modal socket dialog, adds one socket there and accepts it. */
	static void addSocket(Window dialog, String title, String ip, String port) throws Exception {
		JButton edit = Console.button(dialog, "Edit");
		// invokeLater, not invokeAndWait, because the socket dialog is modal. Its opening would
		// block the event-thread call until it closed, so the test could never fill it in.
		SwingUtilities.invokeLater(edit::doClick);
		Window sockets = Console.window(title);
		java.awt.List listed = Console.find(sockets, java.awt.List.class);
		if (title.contains("(G)") && listed.getItemCount() > 0) {
			// a new point starts with one empty socket: drop it first
			SwingUtilities.invokeAndWait(() -> listed.select(0));
			Console.click(Console.button(sockets, "Delete Socket"));
		}
		// For a group dialog the address combo gets a point name such as "Hall=1" rather than an
		// IP.
		JComboBox<?> address = Console.after(sockets, "IP/DNS:", JComboBox.class);
		SwingUtilities.invokeAndWait(() -> address.setSelectedItem(ip));
		// Only some socket dialogs have both port fields. after() throws an AssertionError for a
		// missing label, which invokeAndWait wraps in an InvocationTargetException and the catch
		// ignores.
		for (String label : new String[] { "Voice Port:", "Command Port:" }) {
			try {
				SwingUtilities.invokeAndWait(() -> Console.after(sockets, label, JTextField.class).setText(port));
			} catch (Exception e) {
				// the other kind of socket dialog
			}
		}
		// Direct and group dialogs add a new socket; the others edit their single one.
		Console.click(Console.button(sockets, title.contains("(D)") || title.contains("(G)") ? "Add Socket" : "Edit Socket"));
		Console.click(Console.button(sockets, "OK"));
		Console.waitFor(() -> !sockets.isShowing(), 3000, "socket dialog closed");
	}

	@Test
	void elementDialogsSaveAndDeleteTheirLines() throws Exception {
		Console c = Console.start("Elements", ic(8400, 700, "Elements"), "CB:Clear All:10:10:120:30:::#clear", "VB:Start voice:10:50:120:30:Stop voice::#",
				"UB:Mute ON:10:90:120:30:Mute OFF::#", "SV:sv:140:10:20:200::#", "LW:log:180:10:200:100::0:16777215:#",
				"LB:~Show LOG:10:130:120:30:Hide LOG::#", "EW:events:180:120:200:60:12:0:16777215:#", "EB:Show events:10:170:120:30:Hide events::#",
				"TW:table:180:190:200:60:12:0:16777215:#", "TB:Show table:10:210:120:30:Hide table::#", "RB:Start record:10:250:120:30:Stop record::#",
				"YW:records:180:260:200:60:12:0:16777215:#", "YB:Show records:10:290:120:30:Hide records::#",
				"AB:Welcome:300:10:80:30:Playing:welcome.wav:#ann", "LL:Caption:300:50:100:30:#lbl", "LL:Second:300:90:100:30:#lbl");
		// Each row holds the menu text and the two-letter code that names the dialog; a third
		// entry is the element name chosen in that menu's submenu.
		String[][] elements = { { "Clear Button...", "CB" }, { "Voice Button...", "VB" }, { "Mute Button...", "UB" }, { "Speaker Volume...", "SV" },
				{ "Log Window...", "LW" }, { "Log Button...", "LB" }, { "Event Window...", "EW" }, { "Event Button...", "EB" },
				{ "Table Window...", "TW" }, { "Table Button...", "TB" }, { "Record Button...", "RB" }, { "Play Window...", "YW" },
				{ "Play Button...", "YB" }, { "Announce Buttons...", "AB", "Welcome" }, { "Labels...", "LL", "Caption" } };
		JInternalFrame test = Console.find(c.frame, JInternalFrame.class);
		for (String[] e : elements) {
			if (e.length == 3) {
				c.menu(e[0], e[2]);
			} else {
				c.menu(e[0]);
			}
			// Dialogs are titled by the line's code followed by " config dialog".
			Window dialog = Console.window(e[1] + " config dialog");
			settle();
			JTextField y = Console.after(dialog, "Y pos:", JTextField.class);
			// For CB the Y field is typed with Enter, which must move the test internal frame at
			// once. The check box is then clicked and the cycle awaited before saving.
			if (e[1].equals("CB")) {
				// the test frame follows the geometry fields
				Console.type(y, "77");
				assertEquals(77, test.getY());
				Console.click(Console.find(dialog, JCheckBox.class));
				settle();
			} else {
				SwingUtilities.invokeAndWait(() -> y.setText("77"));
			}
			Console.click(Console.button(dialog, "Save"));
			Console.waitFor(() -> !dialog.isShowing(), 3000, "dialog closed");
			String saved = line(c, e[1] + ":");
			// Field index 3 of a saved line is the Y position.
			assertTrue(saved != null && saved.split(":")[3].equals("77"), e[1] + " saved: " + saved);
		}
		// The CB width is saved as 0120 here, with the leading 0 for transparency.
		assertTrue(line(c, "CB:").startsWith("CB:Clear All:10:77:0120:30:"), "transparency as a leading 0: " + line(c, "CB:"));
		// The leading '~' of a hidden element is kept through the save.
		assertTrue(line(c, "LB:").startsWith("LB:~Show LOG:10:77:"), "a hidden element stays hidden: " + line(c, "LB:"));
		assertTrue(line(c, "AB:").startsWith("AB:Welcome:300:77:80:30:Playing:welcome.wav:"));
		// The comment after '#' is written back after a space.
		assertTrue(line(c, "LL:Caption:").endsWith(" #lbl"));

		c.menu("Labels...", "Second");
		Window dialog = Console.window("LL config dialog");
		Console.click(Console.button(dialog, "Delete"));
		Console.waitFor(() -> !dialog.isShowing(), 3000, "dialog closed");
		// Delete keeps the line but puts '#' in front, leaving its fields unchanged.
		assertTrue(c.configText().contains("#LL:Second:300:90:100:30:#lbl"));

		for (String[] n : new String[][] { { "Announce Buttons...", "New announce...", "AB", "Jingle" }, { "Labels...", "New label...", "LL", "Note" } }) {
			c.menu(n[0], n[1]);
			Window created = Console.window(n[2] + " config dialog");
			SwingUtilities.invokeAndWait(() -> Console.after(created, "Name:", JTextField.class).setText(n[3]));
			save(created);
			// A new element is saved at position 0:0 under the typed name.
			assertTrue(line(c, n[2] + ":" + n[3] + ":0:0:") != null, c.configText());
		}
	}

	@Test
	void messageAndPointDialogsWriteTheirLines() throws Exception {
		Console c = Console.start("Lines", ic(8500, 700, "Lines"), "MB:Open:300:90:80:30:c=1:#msg", "MB:Gone:300:130:80:30:c=2:#to delete",
				"PB:Hall=1:300:170:80:30:127.0.0.2:8502:+ring.wav:#hall", "PB:Old:300:210:80:30:127.0.0.3:8503:#to delete", "MB:Run:300:250:80:30:>echo hi:#local",
				"PB:Desk:300:290:80:30:127.0.0.4:8504:#desk: left");
		c.menu("Message Buttons...", "Open");
		Window open = Console.window("MB(A) config dialog");
		SwingUtilities.invokeAndWait(() -> Console.after(open, "Command:", JTextField.class).setText("c=5"));
		save(open);
		// The saved message gains an empty field before its comment: "c=5::" and then " #msg".
		assertEquals("MB:Open:300:90:80:30:c=5:: #msg", line(c, "MB:Open:"));

		c.menu("Message Buttons...", "New direct...");
		Window direct = Console.window("MB(D) config dialog");
		SwingUtilities.invokeAndWait(() -> {
			Console.after(direct, "Name:", JTextField.class).setText("Dir");
			Console.after(direct, "Command:", JTextField.class).setText("hi");
			Console.after(direct, "Send period:", JTextField.class).setText("3");
		});
		addSocket(direct, "Socket(D)dialog", "127.0.0.9", "9000");
		assertEquals("127.0.0.9:9000:", Console.after(direct, "Sockets:", JTextField.class).getText());
		save(direct);
		// Width is matched as digits because a new element's width follows the test frame. After
		// the command come the socket address and port, then the send period 3.
		assertTrue(line(c, "MB:Dir:").matches("MB:Dir:0:0:\\d+:30:hi:127\\.0\\.0\\.9:9000:3: #"), line(c, "MB:Dir:"));

		c.menu("Message Buttons...", "New local...");
		Window local = Console.window("MB(L) config dialog");
		SwingUtilities.invokeAndWait(() -> {
			Console.after(local, "Name:", JTextField.class).setText("Loc");
			Console.after(local, "Line:", JTextField.class).setText("ls -l");
		});
		save(local);
		// The Line field is saved with a '>' in front, which marks a local command.
		assertTrue(line(c, "MB:Loc:").matches("MB:Loc:0:0:\\d+:30:>ls -l:: #"), line(c, "MB:Loc:"));

		// the Line field leaves out the '>', which the message keeps however often it is opened
		c.menu("Message Buttons...", "Run");
		Window run = Console.window("MB(L) config dialog");
		Console.click(Console.button(run, "Cancel dialog"));
		Console.waitFor(() -> !run.isShowing(), 3000, "dialog closed");
		c.menu("Message Buttons...", "Run");
		Window again = Console.window("MB(L) config dialog");
		assertEquals("echo hi", Console.after(again, "Line:", JTextField.class).getText());
		save(again);
		// Cancel, reopening and saving leave the line with one '>' and the same comment.
		assertEquals("MB:Run:300:250:80:30:>echo hi:: #local", line(c, "MB:Run:"));

		c.menu("Message Buttons...", "Gone");
		Window gone = Console.window("MB(A) config dialog");
		Console.click(Console.button(gone, "Delete"));
		// Delete here is checked by the commented line appearing in the file rather than by the
		// dialog closing.
		Console.waitFor(() -> c.configText().contains("#MB:Gone:"), 3000, "message deleted");

		c.menu("Point Buttons...", "Hall=1");
		Window hall = Console.window("PB(I) config dialog");
		save(hall);
		assertEquals("PB:Hall=1:300:170:80:30:127.0.0.2:8502:+ring.wav: #hall", line(c, "PB:Hall=1:"));
		c.menu("Point Buttons...", "Desk");
		save(Console.window("PB(I) config dialog"));
		// The comment itself contains ':', and it must not be read back as a ring field.
		assertEquals("PB:Desk:300:290:80:30:127.0.0.4:8504: #desk: left", line(c, "PB:Desk:"), "no ring field taken from the comment");

		c.menu("Point Buttons...", "New group...");
		Window group = Console.window("PB(G) config dialog");
		SwingUtilities.invokeAndWait(() -> Console.after(group, "Name:", JTextField.class).setText("Team"));
		addSocket(group, "Socket(G)dialog", "Hall=1", "");
		save(group);
		// A group point stores the member point's name where a direct point stores an address.
		assertTrue(line(c, "PB:Team:").matches("PB:Team:0:0:\\d+:30:Hall=1:: #"), line(c, "PB:Team:"));

		c.menu("Point Buttons...", "New master...");
		Window master = Console.window("PB(M) config dialog");
		SwingUtilities.invokeAndWait(() -> Console.after(master, "Name:", JTextField.class).setText("Boss"));
		addSocket(master, "Socket(M)dialog", "127.0.0.8", "8508");
		save(master);
		// A master point is saved with '*' in front of its name.
		assertTrue(line(c, "PB:*Boss:").matches("PB:\\*Boss:0:0:\\d+:30:127\\.0\\.0\\.8:8508: #"), line(c, "PB:*Boss:"));

		c.menu("Point Buttons...", "Old");
		Window old = Console.window("PB(I) config dialog");
		Console.click(Console.button(old, "Delete"));
		Console.waitFor(() -> c.configText().contains("#PB:Old:"), 3000, "point deleted");

		// Restart re-reads the file and rebuilds the window
		int mark = Console.mark();
		c.menu("Restart");
		Console.waitLog(mark, "ICgraph restarts...");
		Console.waitLog(mark, "end of initialization");
		for (String name : new String[] { "Dir", "Loc", "Team", "Boss" }) {
			// name is effectively final per iteration, so the lambda can use it; each new element
			// must exist as a button after the rebuild.
			Console.waitFor(() -> Console.find(c.frame, name, JButton.class) != null, 3000, name + " after restart");
		}
		// Deleted, commented-out lines must create no button after the restart.
		assertNull(Console.find(c.frame, "Gone", JButton.class));
		assertNull(Console.find(c.frame, "Old", JButton.class));
	}

	@Test
	void icDialogRewritesTheIcLineOrWritesANewFile() throws Exception {
		Console c = Console.start("IC edit", ic(8600, 700, "IC edit"), "PB:Hall=1:300:170:80:30:127.0.0.2:8602:#");
		c.menu("Main IC config...");
		Window dialog = Console.window("IC config dialog");
		SwingUtilities.invokeAndWait(() -> Console.after(dialog, "Form Width:", JTextField.class).setText("640"));
		Console.click(Console.button(dialog, "Save IC config"));
		Console.waitFor(() -> !dialog.isShowing(), 3000, "dialog closed");
		assertEquals(ic(8600, 640, "IC edit"), line(c, "IC:"));
		int mark = Console.mark();
		c.menu("Restart");
		Console.waitLog(mark, "end of initialization");
		// The restart must apply the saved width of 640 to the frame.
		Console.waitFor(() -> c.frame.getWidth() == 640, 3000, "the new width after restart");

		Path dir = Files.createTempDirectory("icgraph");
		Path missing = dir.resolve("new.cfg");
		// Started on a config file that does not exist yet, under the console's default title.
		Console fresh = Console.startOn("Tellevik graph Intercom", dir, missing);
		fresh.menu("Main IC config...");
		Window created = Console.window("IC config dialog");
		Console.click(Console.button(created, "Save IC config"));
		Console.waitFor(() -> Files.exists(missing), 3000, "new config file");
		// With no file to rewrite, the dialog creates one holding its default IC line, led by a
		// newline.
		assertEquals("\nIC::300:300:P8000:U:3030:3040:60:12301::\n", new String(Files.readAllBytes(missing)));
		assertFalse(created.isShowing());
		// a default window, hidden until edited, is saved shown like the default buttons
		fresh.menu("Log Window...");
		save(Console.window("LW config dialog"));
		assertTrue(line(fresh, "LW:").startsWith("LW:log:"), line(fresh, "LW:"));
	}
}
