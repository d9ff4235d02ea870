package tellevik.mp3.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Startup password dialog with a countdown
 */
public class PasswordDialog {

	/**
	 * The Ok button and Enter in the password field both set count to 0, which ends the wait loop
	 * at its next tick. count is volatile because the listeners run on the event thread while
	 * getPassword polls from the calling thread, and the methods that write it are synchronized so
	 * a tick cannot undo that 0.
	 */
	private static class Counter implements ActionListener, KeyListener {
		volatile int count;

		public Counter() {
		}

		/**
		 * @param i - seconds for counter
		 */
		public void setSeconds(int i) {
			// The count is kept in tenths of a second, so 5 seconds gives 50.
			count = i * 10;
		}

		public synchronized void actionPerformed(ActionEvent e) {
			count = 0;
		}

		/**
		 * count 1/10s for one step
		 * 
		 * @return true if counter not yet expired
		 */
		public synchronized boolean tick() {
			// Post-decrement returns true while count was still positive, so 50 gives 50 sleeps of
			// 100 ms, about 5 seconds.
			return (count-- > 0);
		}

		/**
		 * method for reading current counter
		 * 
		 * @return - remaining tenths of seconds
		 */
		public int read() {
			return count;
		}

		public synchronized void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				count = 0;
			}
		}

		public void keyPressed(KeyEvent ev) {
			// must be empty
		}

		public void keyReleased(KeyEvent ev) {
			// must be empty
		}
	}

	/**
	 * static method for call password dialog with seconds and return password
	 * string
	 * 
	 * @param sec -
	 *            set of seconds for counter
	 * @return - input from password field or empty string
	 */
	public static String getPassword(int sec) {
		JFrame f = new JFrame("Startup password");
		JTextArea l1 = new JTextArea(
				"Please type the startup password;\nafter entering the password, press Enter or click on Ok.\nYou can also wait for the countdown to end.",
				3, 30);
		l1.setEditable(false);
		l1.setFocusable(false);
		JLabel l2 = new JLabel();
		JPanel p = new JPanel(new GridLayout(2, 1, 5, 5));
		JPasswordField pf = new JPasswordField();
		JButton b = new JButton("Ok");
		Counter counter = new Counter();
		p.add(l1);
		p.add(l2);
		p.setBorder(new TitledBorder("Countdown"));
		b.addActionListener(counter);
		pf.addKeyListener(counter);
		f.add(p, BorderLayout.NORTH);
		f.add(pf);
		f.add(b, BorderLayout.SOUTH);
		f.pack();
		counter.setSeconds(sec);
		l2.setText(getTimeoutString(counter));
		f.setVisible(true);
		f.validate();
		f.repaint();
		// This blocks the calling thread. It must not run on the event dispatch thread, or the
		// listeners and label updates could never run.
		while (counter.tick()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			l2.setText(getTimeoutString(counter));
		}
		f.setVisible(false);
		f.dispose();
		// The typed text is returned whether the user confirmed or the time ran out. It is empty
		// if nothing was typed.
		return(new String(pf.getPassword()));
	}

	/**
	 * method for make string with seconds marker
	 * 
	 * @param counter -
	 *            class for internal counter
	 * @return - string for print
	 */
	private static String getTimeoutString(Counter counter) {
		// Seconds are rounded up, so count 49 shows 5 and count 0 shows 1.
		return ("(" + (counter.read() / 10 + 1) + " seconds remaining)");
	}

	/**
	 * @param args -
	 *            test args
	 */
	public static void main(String[] args) {
		new PasswordDialog();
		String s = getPassword(5);
		System.out.println("PasswordDialog.main() " + s);
		s = getPassword(5);
		System.out.println("PasswordDialog.main() " + s);
	}
}
