package tellevik.mp3.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Border that paints the map image behind the controls of the component it is set on. It takes no
 * room, so the controls keep their configured positions.
 */
public class BackgroundBorder implements Border {
	private final Image image;

	public BackgroundBorder(Image image) {
		this.image = image;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.drawImage(image, x, y, c);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(0, 0, 0, 0);
	}

	public boolean isBorderOpaque() {
		return true;
	}
}
