/*
 * Wraps a native image processing settings struct whose address is the Struct peer. Instances come
 * only from newImageProcessingSettings, which starts the reference count at one. retain and
 * release adjust the count, and the native struct is deleted when it reaches zero. SIZEOF is read
 * once from native code when the class loads.
 */
package de.lanteno.red;

import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.util.concurrent.atomic.AtomicLong;

public class ImageProcessingSettings extends Struct<ImageProcessingSettings> {

    public static final long SIZEOF;

    private AtomicLong refCount = new AtomicLong();

    private ImageProcessingSettings(long peer) {
        super(peer);
        refCount.incrementAndGet();
    }

    static {
        SIZEOF = SIZEOF();
    }

    public ImageProcessingSettings retain() {
        this.refCount.incrementAndGet();
        return this;
    }

    public void release() {
        if(this.refCount.decrementAndGet() == 0 && peer != 0) {
            deleteImageProcessingSettings(peer);
        }
        return;
    }

    private native static void deleteImageProcessingSettings(long peer);

    private native static long newImageProcessingSettings0();

    public static ImageProcessingSettings newImageProcessingSettings() {
        return new ImageProcessingSettings(newImageProcessingSettings0());
    }

    @SizeOf private native static long SIZEOF();

    /**
     * Returns null so callers can clear their reference in the same statement; a null object or
     * zero peer is skipped.
     */
    public static ImageProcessingSettings safeReleaseImageProcessingSetttings(ImageProcessingSettings out) {
        if(out != null && out.getPeer() != 0) {
            out.release();
        }
        return null;
    }
}
