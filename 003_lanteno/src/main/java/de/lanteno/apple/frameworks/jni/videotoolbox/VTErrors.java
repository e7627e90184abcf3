package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.PlatformTarget;

/**
 * OSStatus constants for VideoToolbox framework.
 */
@NativeLibrary("AppleFrameworks")
@PlatformTarget("VideoToolbox/VTErrors.h")
public class VTErrors extends Library {

    static {
        // Must run before the enum constants' native value() and the propertyNotSupportedError
        // initialiser are used.
        loadLibraries(VTErrors.class);
    }

    @PlatformTarget("VideoToolbox/VTErrors.h")
    public static enum VTDecodeFrameFlags implements IntEnum<VTDecodeFrameFlags> {

        /*
         * Pass this flag to decode a video frame asynchronously. If you use this flag,
         * decompression and your output handler may occur 1) after VTDecompressionSessionDecodeFrame()
         * exits, and/or 2) on a different thread. Some decompressors will ignore this
         * flag and decompress the frame synchronously.
         */
        kVTDecodeFrame_EnableAsynchronousDecompression,
        /*
         * Pass this flag to avoid calling the output callback upon completion of 
         * this decode operation.
         */
        kVTDecodeFrame_DoNotOutputFrame,
        /*
         * Pass this flag as a hint that you would like the decoder to operate in real-time
         * at normal speed.
         */
        kVTDecodeFrame_1xRealTimePlayback,
        /*
         * Pass this flag as a hint that you would like the decoder to perform temporal
         * post-processing (such as deinterlacing (if supported) or frame-rate conversion)
         * when decoding this frame. By default, decoders will not perform temporal processing.
         */
        kVTDecodeFrame_EnableTemporalProcessing;

        /**
         * Combines flags into the int for the decodeFlags parameter. With no arguments the result
         * is 0, which means no flags. Repeating a flag changes nothing; for example, flags valued
         * 1 and 4 give 5. A null array or element throws NullPointerException.
         */
        public static int or(VTDecodeFrameFlags... flags) {
            int result = 0;
            for (VTDecodeFrameFlags flag : flags) {
                result |= flag.value();
            }
            return result;
        }

        /**
         * Bit values come from native code per constant and are not the ordinal, so reordering the
         * constants is allowed.
         */
        @Override
        public native int value();

        /**
         * True if any bit of this flag is present in flags. A flag whose value were 0 would always
         * report false.
         */
        @Override
        public boolean isSet(int flags) {
            return (value() & flags) != 0;
        }

        /**
         * values() returns a new array on every call. To read a combined mask, call isSet on each
         * constant instead.
         */
        public static VTDecodeFrameFlags fromValue(int value) {
            return (VTDecodeFrameFlags) JNI.enumFromValue(value, values());
        }
    }

    /**
     * These flags are reported through infoFlagsOut and the callback's infoFlags argument, never
     * passed in.
     */
    @PlatformTarget("VideoToolbox/VTErrors.h")
    public static enum VTDecodeInfoFlags implements IntEnum<VTDecodeInfoFlags> {

        /*
         * Synchronous decompressors will not set this flag. Asynchronous decompressors
         * will call output handlers at some later time (frame may not be completely 
         * processed when VTDecompressionSessionDecodeFrame() returns).
         */
        kVTDecodeInfo_Asynchronous,
        /*
         * Frame was dropped before decompression or while being decompressed, but will not be displayed. 
         * The output handler and imageBuffer parameters passed
         * to the output handler function will be NULL.
         */
        kVTDecodeInfo_FrameDropped;

        @Override
        public native int value();

        @Override
        public boolean isSet(int flags) {
            return (value() & flags) != 0;
        }

        /**
         * values() returns a new array on every call. To read a combined mask, call isSet on each
         * constant instead.
         */
        public static VTDecodeInfoFlags fromValue(int value) {
            return (VTDecodeInfoFlags) JNI.enumFromValue(value, values());
        }
    }

    /**
     * Status returned when a session does not support a property.
     */
    public static final int propertyNotSupportedError = kVTPropertyNotSupportedErr();

    /**
     * Read once at class initialisation. Compare it with statuses from VTSessionCopyProperty or
     * VTSessionSetProperty.
     */
    @NativeFunction
    private native static int kVTPropertyNotSupportedErr();
}
