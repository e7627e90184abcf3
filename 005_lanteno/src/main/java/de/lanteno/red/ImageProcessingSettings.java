/*
 * Java handle to a native image processing settings struct, freed by reference counting. Creation
 * counts one owner and retain adds one. The native struct is deleted when release brings the count
 * to zero.
 */
package de.lanteno.red;

import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.util.concurrent.atomic.AtomicLong;

public class ImageProcessingSettings extends Struct<ImageProcessingSettings> {
    public static final long SIZEOF = SIZEOF();

    /**
     * Starts at zero and becomes one in the constructor, so the creator holds the first reference.
     */
    private final AtomicLong refCount = new AtomicLong();

    private ImageProcessingSettings(long ptr) {
        super(ptr);
        refCount.incrementAndGet();
    }

    public ImageProcessingSettings retain() {
        refCount.incrementAndGet();
        return this;
    }

    public void release() {
        if (refCount.decrementAndGet() == 0) {
            if (this.peer != 0) {
                deleteImageProcessingSettings(peer);
            }
        }
    }

    private static native void deleteImageProcessingSettings(long ptr);

    /**
     * Returns null so a caller can clear its field in the same assignment; a null handle or a zero
     * peer is ignored.
     */
    public static ImageProcessingSettings safeReleaseImageProcessingSetttings(ImageProcessingSettings img) {
        if (img != null && img.peer != 0) {
            img.release();
        }
        return null;
    }

    public static ImageProcessingSettings newImageProcessingSettings() {
        return new ImageProcessingSettings(newImageProcessingSettings0());
    }

    private static native long newImageProcessingSettings0();

    @SizeOf
    private static native long SIZEOF();
}
