/*
 * Wraps a native image processing settings struct with a Java-side reference count. The
 * constructor starts the count at one, retain adds one, and release frees the native struct when
 * the count reaches zero. SIZEOF holds the native struct size and is read once when the class
 * loads.
 */
package de.lanteno.red;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

import java.util.concurrent.atomic.AtomicLong;

public class ImageProcessingSettings extends Struct<ImageProcessingSettings> {

    public final static long SIZEOF;

    private final AtomicLong refCount = new AtomicLong();

    
    static {
        
        long cSizeof    = SIZEOF();
        SIZEOF          = cSizeof;
    }

    private ImageProcessingSettings(long peer) {
        super(peer);
        refCount.incrementAndGet();
    }

    public ImageProcessingSettings retain() {
        refCount.incrementAndGet();
        return this;
    }

    public void release() {
        if(refCount.decrementAndGet() == 0 && peer != 0l) {
            deleteImageProcessingSettings(peer);
        }
    }

    native private static void deleteImageProcessingSettings(long imageProcessingSettings);

    /**
     * Releases one reference and returns null, so a caller can write settings =
     * safeReleaseImageProcessingSetttings(settings). A null object or a zero handle is skipped.
     */
    public static ImageProcessingSettings safeReleaseImageProcessingSetttings(ImageProcessingSettings imageProcessingSettings) {
        if(imageProcessingSettings != null && imageProcessingSettings.peer != 0l) {
            imageProcessingSettings.release();
        }
        return null;
    }
    
    public static ImageProcessingSettings newImageProcessingSettings() {
        long peer0      = newImageProcessingSettings0();
        return new ImageProcessingSettings(peer0);
    }
    
    native private static long  newImageProcessingSettings0();
    
    @NativeOnly
    native private static long  SIZEOF();
}
