package tellevik.mp3;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Test helper run in its own process: starts the console on a config file, opens the IC dialog and ends it the way args[0] says. */
public class ProgramDriver {
	public static void main(String[] args) throws Exception {
		Path config = Paths.get(args[1]);
		if (args[0].equals("password")) {
			new Thread(() -> ICgraph.main(new String[] { config.toString() })).start();
			typePassword(args[2]);
			return;
		}
		Console c = Console.startOn(args[2], config.getParent(), config);
		c.menu("Main IC config..."); // an open dialog must not keep the program alive
		Console.window("IC config dialog");
		if (args[0].equals("exit")) {
			c.menu("Exit");
		} else {
			SwingUtilities.invokeAndWait(() -> c.frame.dispatchEvent(new WindowEvent(c.frame, WindowEvent.WINDOW_CLOSING)));
		}
	}

	/** Types into the showing startup password dialog and clicks Ok. */
	static void typePassword(String text) throws Exception {
		java.awt.Window dialog = Console.window("Startup password");
		JPasswordField field = Console.find((java.awt.Container) dialog, JPasswordField.class);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
		Console.click(Console.find((java.awt.Container) dialog, javax.swing.JButton.class));
		Console.waitFor(() -> !dialog.isShowing(), 5000, "password dialog closed");
	}
}
