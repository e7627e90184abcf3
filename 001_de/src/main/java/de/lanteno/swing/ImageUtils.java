package de.lanteno.swing;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtils {

	public static void exportIcon(final String[] args) throws IOException {
		final String name = args[0];

		final Toolkit tk = Toolkit.getDefaultToolkit();
		
		final Image image = tk.getImage("NSImage://" + name);
		final Image small = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
		final BufferedImage buffer = toBufferedImage(small);
		
		ImageIO.write(buffer, "png", new File("/Users/jdoe/tmp/icons/" + name + ".png"));
	}

	/**
	 * An existing BufferedImage is returned itself, not copied.
	 */
	public static BufferedImage toBufferedImage(Image src2) {
		if (src2 instanceof BufferedImage) {
			return (BufferedImage) src2;
		}
		
		// Wrapping in ImageIcon loads the image fully, so its width and height are known rather
		// than -1.
		final Image src = new ImageIcon(src2).getImage();
		
		boolean hasAlpha = hasAlpha2(src);

		// Create a buffered image with a format that's compatible with the screen
		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			// Determine the type of transparency of the new buffered image
			int transparency = hasAlpha ? Transparency.BITMASK : Transparency.OPAQUE;

			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			// BITMASK keeps each pixel either opaque or fully transparent; partial alpha survives
			// only in the ARGB fallback.
			bimage = gc.createCompatibleImage(src.getWidth(null), src.getHeight(null), transparency);
		} catch (HeadlessException e) {
			// The system does not have a screen
		}

		// Headless environments take this path.
		if (bimage == null) {
			// Create a buffered image using the default color model
			int type = BufferedImage.TYPE_INT_RGB;
			if (hasAlpha) {
				type = BufferedImage.TYPE_INT_ARGB;
			}
			bimage = new BufferedImage(src.getWidth(null), src.getHeight(null), type);
		}

		// Copy image to buffered image
		Graphics g = bimage.createGraphics();

		// Paint the image onto the buffered image
		g.drawImage(src, 0, 0, null);
		g.dispose();

		return bimage;
	}

	/**
	 * This method returns true if the specified image has transparent pixels
	 * 
	 * @param image the image to check
	 * @return true if the specified image has transparent pixels
	 */
	public static boolean hasAlpha2(Image image) {
		// If buffered image, the color model is readily available
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage) image;
			return bimage.getColorModel().hasAlpha();
		}

		// Use a pixel grabber to retrieve the image's color model;
		// grabbing a single pixel is usually sufficient
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		// Grabbing one pixel without forcing RGB makes the grabber report the source's own color
		// model.
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		// Get the image's color model
		return pg.getColorModel().hasAlpha();
	}

}
