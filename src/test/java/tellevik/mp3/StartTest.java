/*
 * Checks that Console.start builds the window from its config lines and that Console.startOn falls
 * back to defaults when the config file does not exist. The first test builds the map image, the
 * points, a multi-button and a label, then checks the control texts, the tooltips taken from each
 * line's '#' comment, the log and the frame size. The second test starts on a missing file and
 * looks for the default buttons and width.
 */
package tellevik.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import tellevik.mp3.ui.BackgroundBorder;

class StartTest {

	@Test
	void configBuildsTheWindow() throws Exception {
		Path map = Files.createTempDirectory("map").resolve("map.png");
		// The map is written at 380 by 264, so the frame size asserted below can be traced back to
		// these two numbers.
		ImageIO.write(new BufferedImage(380, 264, BufferedImage.TYPE_INT_RGB), "png", map.toFile());
		// Console.mark records where the output stands now, so waitLog only searches text logged
		// after this point.
		int mark = Console.mark();
		Console c = Console.start("Start test",
				"IC:" + map + ":0:0:P8000:U:4130:4140:0:12301:::Start test::# first console",
				"PB:Hall:10:10:80:30:127.0.0.2:5000:#hall: front door: west",
				"PB:Gate=2:10:50:80:30:127.0.0.3:5000::#empty ring field",
				"MB:Open:100:10:80:30:c=1:#open: all doors",
				"LL:Hello label:100:50:120:30:#label");
		assertEquals("Hall", c.find("Hall", JButton.class).getText());
		// The label may hold '=', and an empty field before the '#' comment still gives a button.
		assertEquals("Gate=2", c.find("Gate=2", JButton.class).getText());
		assertEquals("Open", c.find("Open", JButton.class).getText());
		// a comment may hold the delimiter
		assertEquals("hall: front door: west", c.find("Hall", JButton.class).getToolTipText());
		assertEquals("open: all doors", c.find("Open", JButton.class).getToolTipText());
		assertEquals("Hello label", c.find("Hello label", JLabel.class).getText());
		String log = Console.waitLog(mark, "end of initialization");
		// The text after '#' on the IC line reaches the log with its leading space kept.
		assertTrue(log.contains(" first console"));
		// a size of 0 takes the map's, and the map is painted behind the controls
		assertEquals(380 + 16, c.frame.getWidth());
		assertEquals(264 + 36, c.frame.getHeight());
		assertTrue(((JComponent) c.frame.getContentPane()).getBorder() instanceof BackgroundBorder);
	}

	@Test
	void absentConfigUsesDefaults() throws Exception {
		Path dir = Files.createTempDirectory("icgraph");
		int mark = Console.mark();
		Console c = Console.startOn("Tellevik graph Intercom", dir, dir.resolve("missing.cfg"));
		// startOn logs the fallback message before "end of initialization", so waiting for that
		// line is enough.
		assertTrue(Console.waitLog(mark, "end of initialization").contains("is absent. ICgraph uses default settings."));
		for (String name : new String[] { "Clear All", "Start voice", "Mute ON", "Start page", "Show LOG", "Show events",
				"Show table", "Start record", "Show records" }) {
			assertTrue(c.find(name, JButton.class) != null, name);
		}
		// With no config, the frame takes a fixed width of 300.
		assertEquals(300, c.frame.getWidth());
	}
}
