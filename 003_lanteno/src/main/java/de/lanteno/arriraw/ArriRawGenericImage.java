package de.lanteno.arriraw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

/**
 * A container class for image data to be decoded using the ArriRaw SDK.
 * Contains Gpu (CUDA/OpenCL) and Cpu memory support.
 *
 */
public class ArriRawGenericImage {

    /**
     * Address of the native image object, passed to every native call. A value of 0 means there is
     * no native object, and delete skips it.
     */
    final long handle;

    private ArriRawGenericImage(long handle) {
        this.handle = handle;
    }

    /**
     * Allocates a native image that the caller owns. Nothing frees it automatically, so release it
     * with delete.
     */
    public static ArriRawGenericImage create(MemoryTypes.MemoryType memoryType) {
        return new ArriRawGenericImage(newArriRawGenericImage0(memoryType.value));
    }
    private static native long newArriRawGenericImage0(long memoryType);

    /**
     * Maps the image to an existing buffer.
     * @param data The image data buffer.
     * @param widthInPixels The width of the decoded image.
     * @param heightInPixels The height of the decoded image.
     * @param pitchInBytes The number of bytes per row (including padding).
     * @param imgType The type of image pixels depending on the color space.
     * @param memType The memory type.
     * @param dataType The encoding of the pixels' numerical representation.
     */
    public void mapImage(Pointer<?> data, int widthInPixels, int heightInPixels, long pitchInBytes, ImageType imgType, MemoryTypes.MemoryType memType, DataType dataType) {
        // Only the raw address of data reaches native code. This object does not keep the Pointer,
        // so keep it reachable for as long as the native image uses the buffer.
        map(handle, data.getPeer(), widthInPixels, heightInPixels, pitchInBytes, imgType.value, memType.value, dataType.value);
    }
    private static native void map(long handle, long data, int widthInPixels, int heightInPixels, long pitchInBytes, int imgType, int memType, int dataType);

    /**
     * Maps the image to a raw buffer
     * @param data The raw image data received from the camera.
     * @param rawSize The size of the raw image in bytes.
     */
    public void mapRaw(Pointer<?> data, long rawSize) {
        mapFromRaw(handle, data.getPeer(), rawSize);
    }
    private static native void mapFromRaw(long handle, long data, long rawSize);

    /**
     * Gets the width of the image in pixels.
     * @return The width of the image in pixels.
     */
    public int getWidth() {
        return width(handle);
    }
    private static native int width(long handle);

    /**
     * Gets the height of the image in pixels.
     * @return The height of the image in pixels.
     */
    public int getHeight() {
        return height(handle);
    }
    private static native int height(long handle);

    /**
     * Gets the width of the image in bytes.
     * @return The width of the image in bytes.
     */
    public long getWidthInBytes() {
        return widthInBytes(handle);
    }
    private static native long widthInBytes(long handle);

    /**
     * Get the length of a row of the image in bytes.
     * @return The pitch in bytes.
     */
    public long getPitch() {
        return pitch(handle);
    }
    private static native long pitch(long handle);

    /**
     * Gets the packing size
     * @return Packing value
     */
    public int getPacking2() {
        // Allocates a native int for the native call to write into. The finally block frees it
        // even when the native call throws.
        IntPointer packing = IntPointer.allocate();
        try {
            getPacking(handle, packing.getPeer());
            return packing.getInt();
        } finally {
            STDLib.release(packing);
        }
    }
    private static native void getPacking(long handle, long packing);

    /**
     * Gets the packing type to determine how the data is organised.
     * @return The type of image in the image buffer.
     */
    public ImageType getImageType() {
        // fromValue throws IllegalArgumentException for any code that is not listed in ImageType.
        return ImageType.fromValue(imgType(handle));
    }
    private static native int imgType(long handle);

    /**
     * Gets the data type of the image to determine the data encoding.
     * @return The data type of the image in the image buffer.
     */
    public DataType getDataType() {
        return DataType.fromValue(dataType(handle));
    }
    private static native int dataType(long handle);

    /**
     * Sets the packing type to determine how the data is organised.
     * @param imgType The type of image in the image buffer
     */
    public void setImageType(ImageType imgType) {
        setImgType(handle, imgType.value);
    }
    private static native void setImgType(long handle, int imgType);

    /**
     * Sets the data type of the image to determine the data encoding.
     * @param dataType The data type of the image in the image buffer
     */
    public void setDataType(DataType dataType) {
        setDataType(handle, dataType.value);
    }
    private static native void setDataType(long handle, int dataType);

    /**
     * The data of the image
     * @param memType The memory type
     * @return The image data buffer for the given memory type.
     */
    public Pointer<?> getData(MemoryTypes.MemoryType memType) {
        // Wraps the native address for the requested memory type in a new VoidPointer on every
        // call.
        return new VoidPointer(data(handle, memType.value));
    }
    private static native long data(long handle, int memType);

    /**
     * Deletes an instance of {@link ArriRawGenericImage} allocated through its
     * constructor.
     * @param instance The image to delete.
     * @return always null
     */
    public static ArriRawGenericImage delete(ArriRawGenericImage instance) {
        // A null instance or a zero handle is ignored. The handle is final and is not cleared, so
        // call this only once per instance. Returning null allows the pattern img = delete(img).
        if (instance != null && instance.handle != 0) {
            deleteArriRawGenericImage(instance.handle);
        }
        return null;
    }
    private static native void deleteArriRawGenericImage(long handle);


    /**
     * The value of each constant, not its order, is what native code receives.
     */
    public enum DataType {
        INTEGER_TYPE(0),
        FLOAT_TYPE(1);

        public final int value;

        DataType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. An unknown code throws IllegalArgumentException.
         */
        public static DataType fromValue(int value) {
            for (DataType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown ImageType value: " + value);
        }
    }

    /**
     * These sparse codes are passed unchanged to native code, so they must not be renumbered.
     * UNSET_IMGTYPE uses -1.
     */
    public enum ImageType {
        UNSET_IMGTYPE(-1),
        PLANAR_RGB_16BIT(0),
        INTERLEAVED_RGBA_16BIT(16),
        INTERLEAVED_RGB_16BIT(17),
        INTERLEAVED_BGR_16BIT(18),
        MONOCHROME_16BIT(32),
        BAYER_PACKED_12BIT(64),
        BAYER_PACKED_REVERSED_12BIT(65),
        DPX_BIG_ENDIAN_32BIT(96),
        DPX_LITTLE_ENDIAN_32BIT(97);

        public final int value;

        ImageType(int value) {
            this.value = value;
        }

        /**
         * This is private, so only getImageType decodes native codes with it.
         */
        private static ImageType fromValue(int value) {
            for (ImageType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown ImageType value: " + value);
        }

    }

}
