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

public class ImageConverter
{
    /**
     * Needs at least one argument. args[0] names both the source image and the output file, which
     * is written as a 16x16 PNG.
     */
    public static void exportIcon(String[] args) throws IOException
    {
        String name = args[0];
        ImageIO.write(
                toBufferedImage(Toolkit.getDefaultToolkit()
                        .getImage("NSImage://" + name)
                        .getScaledInstance(16, 16, Image.SCALE_SMOOTH)),
                "png",
                new File("/Users/jdoe/tmp/icons/" + name + ".png"));
    }

    /**
     * Returns the input unchanged when it is already a BufferedImage. Otherwise it draws the image
     * into a new one.
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // This code ensures that all the pixels in the image are loaded
        image = new ImageIcon(image).getImage();

        // Determine if the image has transparent pixels
        boolean hasAlpha = hasAlpha2(image);

        // Create a buffered image with a format that's compatible with the screen
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            // Determine the type of transparency of the new buffered image
            int transparency = Transparency.OPAQUE;
            if (hasAlpha) {
                transparency = Transparency.BITMASK;
            }

            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            // Width and height are valid here because ImageIcon waited for the image to finish
            // loading.
            bimage = gc.createCompatibleImage(
                    image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException ignored) {
            // The system does not have a screen
        }

        // Reached when there is no screen (HeadlessException) or no compatible image was created.
        // ARGB keeps the alpha that hasAlpha2 detected.
        if (bimage == null) {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        // Releases the graphics context, and the image stays usable afterwards.
        g.dispose();

        return bimage;
    }

    // This method returns true if the specified image has transparent pixels
    public static boolean hasAlpha2(Image image) {
        // If buffered image, the color model is readily available
        if (image instanceof BufferedImage) {
            BufferedImage bimg = (BufferedImage)image;
            return bimg.getColorModel().hasAlpha();
        }

        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } catch (InterruptedException ignore) {
        }

        // Get the image's color model
        return pg.getColorModel().hasAlpha();
    }
}
