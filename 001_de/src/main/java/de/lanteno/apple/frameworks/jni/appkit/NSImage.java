/*
 * Converts a Java AWT image into an AppKit image. The image is drawn into an integer pixel buffer,
 * and the pixel array is passed with its width and height to native code, which returns the new
 * image's id; size() reads the dimensions back natively.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSSize;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.objc.NSObject;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

@NativeHeader("AppKit/AppKit.h")
public class NSImage extends NSObject {

    private NSImage(long id, boolean retain) {
        super(id, retain);
    }

    public static NSImage nsImageFromImage(Image image) {
        if (image == null) {
            return null;
        }
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);
        // getWidth and getHeight return -1 while the size is not yet known, so a still-loading
        // image gives null instead of waiting.
        if (width < 0 || height < 0) {
            return null;
        }
        // Render into an int-backed buffer so the raw pixels can be handed to native code
        final BufferedImage bufferedImage = new BufferedImage(width, height, 3);
        final Graphics2D g2d = bufferedImage.createGraphics();
        // The Src composite replaces each pixel, alpha included, instead of blending with the
        // buffer's transparent start, so the source's transparency is kept exactly.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        if (data == null) {
            return null;
        }
        // A zero id from native code counts as failure and gives null.
        long id = nsImageFromImage(data, width, height);
        if (id == 0) {
            return null;
        }
        return new NSImage(id, false);
    }

    @NativeExport
    private static native long nsImageFromImage(int[] data, int w, int h);

    public native NSSize size();
}
