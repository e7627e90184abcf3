/*
 * Converts an AWT image to an AppKit image by drawing it into premultiplied ARGB pixels and
 * passing that int array to native code. It also reads the native image size.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSSize;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

@PlatformTarget(name="AppKit/AppKit.h")
public class NSImage extends NSObject
{
    private NSImage(long aHandle, boolean aTransferOwnershipFlag)
    {
        super(aHandle, aTransferOwnershipFlag);
    }

    public native NSSize size();

    static public NSImage nsImageFromImage(final Image anImage)
    {
        if (anImage == null) {
            return null;
        }

        // These return -1 while the size is not yet known, for example before the image has
        // loaded, and that case returns null.
        final int theWidth  = anImage.getWidth(null);
        final int theHeight = anImage.getHeight(null);

        if (theWidth < 0 || theHeight < 0) {
            return null;
        }

        BufferedImage converted = new BufferedImage(theWidth, theHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        final Graphics2D g = converted.createGraphics();

        // Src copies the source pixels, alpha included, instead of blending them onto the
        // destination.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(anImage, 0, 0, null);
        g.dispose();

        final DataBufferInt db = (DataBufferInt) converted.getRaster().getDataBuffer();
        // A TYPE_INT_ARGB_PRE raster holds one int per pixel, row by row, so a 4 by 3 image gives
        // 12 ints.
        final int[] data = db.getData();

        if (data == null) {
            return null;
        }

        final long aNsImageHandle = nsImageFromImage(data, theWidth, theHeight);

        // A zero handle means native code produced no image.
        if (aNsImageHandle == 0) {
            return null;
        } else {
            return new NSImage(aNsImageHandle, false);
        }
    }

    @NativeExport
    private static native long nsImageFromImage(int[] pixels, int width, int height);
}
