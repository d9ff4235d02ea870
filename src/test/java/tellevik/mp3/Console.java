/*
 * Test harness for ICgraph, the class whose main starts the console. The static initializer tees
 * System.out, echoing every byte and appending each finished line to OUT. mark() and waitLog then
 * search only output printed after a given point. start writes a config into a new temp folder,
 * and startOn runs ICgraph.main, waits for "end of initialization" and then for the showing frame
 * with the given title. The other helpers find components by name, type, label or text, click
 * buttons and popup items on the event thread, make and detect sine tones, and read the console's
 * latest playback file.
 */
package tellevik.mp3;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the console through ICgraph.main on a config file in a scratch folder, keeps
 * everything it prints, and finds its controls by name.
 */
final class Console {
	/**
	 * A StringBuffer, because any thread that prints appends to it while test threads search it.
	 */
	private static final StringBuffer OUT = new StringBuffer();

	static {
		PrintStream original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				original.write(b);
				line.write(b);
				// Only complete lines reach OUT, so a search never matches half a line; text
				// without a final newline stays in the line buffer. Bytes are turned into text
				// with the platform charset.
				if (b == '\n') {
					OUT.append(line.toString());
					line.reset();
				}
			}
		}, true));
	}

	final Path dir;
	final Path config;
	final JFrame frame;

	private Console(Path dir, Path config, JFrame frame) {
		this.dir = dir;
		this.config = config;
		this.frame = frame;
	}

	/** Writes the lines as the config file of a new scratch folder and starts the console on it. */
	static Console start(String title, String... lines) throws Exception {
		Path config = config(lines);
		return startOn(title, config.getParent(), config);
	}

	/** Writes the lines as ICgraph.cfg in a new scratch folder. */
	static Path config(String... lines) throws IOException {
		Path dir = Files.createTempDirectory("icgraph");
		// Lines are joined by '\n' with no trailing newline and written as ISO-8859-1, the charset
		// configText reads back.
		return Files.write(dir.resolve("ICgraph.cfg"), String.join("\n", lines).getBytes("ISO-8859-1"));
	}

	static Console startOn(String title, Path dir, Path config) throws Exception {
		// The mark is taken before main runs, so an earlier console's "end of initialization" is
		// not counted.
		int mark = OUT.length();
		ICgraph.main(new String[] { config.toString() });
		waitFor(() -> OUT.indexOf("end of initialization", mark) >= 0, 20000, "end of initialization");
		JFrame[] found = new JFrame[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				// If several showing frames have that title, the last one found is kept.
				if (f instanceof JFrame && f.isShowing() && f.getTitle().equals(title)) {
					found[0] = (JFrame) f;
				}
			}
			return found[0] != null;
		}, 10000, "frame " + title);
		return new Console(dir, config, found[0]);
	}

	static int mark() {
		return OUT.length();
	}

	static String output() {
		return OUT.toString();
	}

	/** Waits until the output after mark holds text, and returns that output. */
	static String waitLog(int mark, String text) {
		waitFor(() -> OUT.indexOf(text, mark) >= 0, 15000, "log '" + text + "'");
		// Returns all output since the mark, including anything printed after the matched text.
		return OUT.substring(mark);
	}

	/**
	 * Polls the condition on the calling thread every 20 ms. On timeout the AssertionError carries
	 * the whole captured output, to show what the console printed.
	 */
	static void waitFor(BooleanSupplier condition, long millis, String what) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "\n" + OUT);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	<T extends Component> T find(String name, Class<T> type) {
		T c = find(frame, name, type);
		if (c == null) {
			throw new AssertionError("no " + type.getSimpleName() + " named " + name);
		}
		return c;
	}

	/**
	 * Depth-first, in component order; the first component of that type with that name is
	 * returned, else null.
	 */
	static <T extends Component> T find(Container parent, String name, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && name.equals(c.getName())) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T inner = find((Container) c, name, type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	static void click(AbstractButton button) throws Exception {
		// invokeAndWait returns after the click's listeners have run, so callers can check the
		// result at once; a click that opens a modal dialog would block here.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Writes one second of a sine tone as a 16-bit mono PCM WAV file. */
	static Path toneWav(Path dir, float rate, double freq, boolean bigEndian) throws IOException {
		// Passing rate as the sample count gives one second. The file is named by rate and byte
		// order, for example tone8000be.wav, so a second call with the same pair overwrites it.
		byte[] pcm = tone(rate, freq, (int) rate, bigEndian);
		AudioFormat f = new AudioFormat(rate, 16, 1, true, bigEndian);
		Path wav = dir.resolve("tone" + (int) rate + (bigEndian ? "be" : "le") + ".wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2), AudioFileFormat.Type.WAVE, wav.toFile());
		return wav;
	}

	static byte[] tone(float rate, double freq, int samples, boolean bigEndian) {
		ByteBuffer b = ByteBuffer.allocate(2 * samples).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			// Amplitude 8000 of the 32767 a short can hold, so the sine never overflows.
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * freq * i / rate)));
		}
		return b.array();
	}

	/** True when 16-bit samples hold the frequency clearly above its neighbours (Goertzel power). */
	static boolean isTone(byte[] pcm, float rate, boolean bigEndian, double freq) {
		ShortBuffer s = ByteBuffer.wrap(pcm).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		double power = power(s, rate, freq);
		// The power at freq must be positive and more than five times the power at 0.7 and 1.4
		// times freq: for 440 Hz the neighbours are 308 and 616 Hz. Silence gives zero power and
		// fails.
		return power > 0 && power > 5 * power(s, rate, freq * 0.7) && power > 5 * power(s, rate, freq * 1.4);
	}

	private static double power(ShortBuffer s, float rate, double freq) {
		// Goertzel: with k = 2cos(2π·freq/rate), each sample gives c = x + k·a − b. The result is
		// a² + b² − k·a·b. Samples are read by absolute index up to the buffer's limit.
		double k = 2 * Math.cos(2 * Math.PI * freq / rate), a = 0, b = 0;
		for (int i = 0; i < s.limit(); i++) {
			double c = s.get(i) + k * a - b;
			b = a;
			a = c;
		}
		return a * a + b * b - k * a * b;
	}

	/** What the stand-in device played last into that folder (its playback files are numbered). */
	static byte[] lastPlayed(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			// Playback files are named line<N>-...; the one with the highest N is the latest. An
			// empty folder throws IOException("nothing played"), which waitPlayed treats as not
			// yet played.
			Path last = files.max(Comparator.comparingInt(p -> Integer.parseInt(p.getFileName().toString().replaceAll("line(\\d+)-.*", "$1"))))
					.orElseThrow(() -> new IOException("nothing played"));
			return Files.readAllBytes(last);
		}
	}

	/** Waits until what was played last into the folder passes the check. */
	static void waitPlayed(Path dir, Predicate<byte[]> check, String what) {
		waitFor(() -> {
			try {
				return check.test(lastPlayed(dir));
			} catch (IOException e) {
				return false;
			}
		}, 5000, what);
	}

	/** Opens the right-click menu and clicks the item reached through the given texts (submenus first). */
	void menu(String... path) throws Exception {
		// Sends a right-button press at (60, 60) with the popup-trigger flag set, on the event
		// thread, which opens the console's right-click menu.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 60, 60, 1,
				true, MouseEvent.BUTTON3)));
		JPopupMenu[] popup = new JPopupMenu[1];
		waitFor(() -> {
			// Searches every window and keeps the last visible JPopupMenu found.
			for (Window w : Window.getWindows()) {
				JPopupMenu p = find(w, JPopupMenu.class);
				if (p != null && p.isVisible()) {
					popup[0] = p;
				}
			}
			return popup[0] != null;
		}, 5000, "the popup menu");
		Component[] items = popup[0].getComponents();
		JMenuItem item = null;
		// Each text is matched among the current level's items, the last match winning. A JMenu
		// moves the search into its submenu items, and the item matched last is clicked.
		for (String text : path) {
			item = null;
			for (Component k : items) {
				if (k instanceof JMenuItem && text.equals(((JMenuItem) k).getText())) {
					item = (JMenuItem) k;
				}
			}
			if (item == null) {
				throw new AssertionError("no menu item " + text);
			}
			if (item instanceof JMenu) {
				items = ((JMenu) item).getMenuComponents();
			}
		}
		JMenuItem chosen = item;
		// invokeLater, because the chosen item may open a modal dialog, which would block
		// invokeAndWait.
		SwingUtilities.invokeLater(() -> {
			chosen.doClick();
			popup[0].setVisible(false);
		});
	}

	static <T extends Component> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T inner = find((Container) c, type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** The showing window with that title. */
	static Window window(String title) {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only frames and dialogs have titles; other windows get "" and never match.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
				if (w.isShowing() && title.equals(t)) {
					found[0] = w;
				}
			}
			return found[0] != null;
		}, 5000, "window " + title);
		return found[0];
	}

	/** The component a dialog places right after the label with that text. */
	static <T extends Component> T after(Window w, String label, Class<T> type) {
		// Looks only at the content pane's direct children and relies on a dialog adding each
		// label directly before its field.
		Component[] all = ((RootPaneContainer) w).getContentPane().getComponents();
		for (int i = 0; i + 1 < all.length; i++) {
			if (all[i] instanceof JLabel && label.equals(((JLabel) all[i]).getText()) && type.isInstance(all[i + 1])) {
				return type.cast(all[i + 1]);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " after " + label);
	}

	static JButton button(Window w, String text) {
		// Only direct children of the content pane are searched.
		for (Component k : ((RootPaneContainer) w).getContentPane().getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText())) {
				return (JButton) k;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Types into a field and presses Enter there. */
	static void type(JTextField field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			// postActionEvent fires the field's action listeners as pressing Enter would.
			field.postActionEvent();
		});
	}

	String configText() {
		try {
			// Read as ISO-8859-1, the charset config() writes.
			return new String(Files.readAllBytes(config), "ISO-8859-1");
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
