/*
 * Wraps a VideoToolbox decompression session. create builds the session from a format description,
 * two optional dictionaries and a callback record, and returns it through a Ref out-parameter.
 * Decode, wait, finish and black-buffer calls each pass their status to
 * VideoToolboxError.throwIfError, so a failing call throws instead of returning a code. The nested
 * flag classes hold the bit values used with decodeFrame: request bits go in as an int, and result
 * bits come back in VTDecodeInfoFlags.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.coremedia.CMVideoFormatDescription;
import de.lanteno.apple.frameworks.quartzcore.CVPixelBuffer;

@SuppressWarnings("unused")
public class VTDecompressionSession extends VTSession {

    public VTDecompressionSession() {
    }

    public VTDecompressionSession(final Pointer pointer) {
        super(pointer);
    }

    public static VTDecompressionSession create(final CMVideoFormatDescription videoFormatDescription, final CFDictionary decoderSpecification, final CFDictionary destinationImageBufferAttributes, final VTDecompressionOutputCallbackRecord record) {
        Ref ref = byReference();
        // A null allocator selects the default. JNA passes the record structure by pointer, so the
        // callback and refcon reach the native side together.
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTDecompressionSessionCreate(null, videoFormatDescription, decoderSpecification, destinationImageBufferAttributes, record, ref));
        // Gives null instead of a session when the out pointer was left unset.
        return ref.vtDecompressionSession();
    }

    public void invalidate() {
        VideoToolbox.INSTANCE.VTDecompressionSessionInvalidate(this);
    }

    @Override
    public long getTypeID() {
        // Overrides the inherited type id with the decompression-session type id from the library.
        return VideoToolbox.INSTANCE.VTDecompressionSessionGetTypeID();
    }

    public CVPixelBuffer copyBlackPixelBuffer() {
        CVPixelBuffer.Ref ref = CVPixelBuffer.byReference();
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTDecompressionSessionCopyBlackPixelBuffer(this, ref));
        // The pixel buffer is read from the out-parameter only after a successful status.
        return ref.cvPixelBuffer();
    }

    public void waitForAsynchronousFrames() {
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTDecompressionSessionWaitForAsynchronousFrames(this));
    }

    public void finishDelayedFrames() {
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTDecompressionSessionFinishDelayedFrames(this));
    }

    /**
     * decodeFlags is an OR of VTDecodeFrameFlags constants. For example, 1 | 8 = 9 asks for
     * asynchronous decompression with temporal processing. infoFlags is filled by the call.
     */
    public void decodeFrame(final CMSampleBuffer sampleBuffer, final int decodeFlags, final Pointer sourceFrameRefcon, final VTDecodeInfoFlags infoFlags) {
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTDecompressionSessionDecodeFrame(this, sampleBuffer, decodeFlags, sourceFrameRefcon, infoFlags));
    }

    public static Ref byReference() {
        return new Ref();
    }

    public static class Ref extends PointerByReference {
        public VTDecompressionSession vtDecompressionSession() {
            return getValue() != null ? new VTDecompressionSession(getValue()) : null;
        }
    }

    /**
     * decodeFrame takes a plain int, so only this class's constants are used there, never an
     * instance.
     */
    public static class VTDecodeFrameFlags extends IntByReference {
        // Bit flags for the decode flags of a frame
        public static final int kVTDecodeFrame_EnableAsynchronousDecompression = 1 << 0;
        public static final int kVTDecodeFrame_DoNotOutputFrame = 1 << 1;
        public static final int kVTDecodeFrame_1xRealTimePlayback = 1 << 2;
        public static final int kVTDecodeFrame_EnableTemporalProcessing = 1 << 3;
    }

    public static class VTDecodeInfoFlags extends IntByReference {
        // Bit flags reported for a decoded frame
        public static final int kVTDecodeInfo_Asynchronous = 1 << 0;
        public static final int kVTDecodeInfo_FrameDropped = 1 << 1;

        /**
         * Example: a value of 1 makes asynchronous true and frameDropped false, and 3 makes both
         * true.
         */
        public boolean asynchronous() {
            return (getValue() & kVTDecodeInfo_Asynchronous) == kVTDecodeInfo_Asynchronous;
        }

        public boolean frameDropped() {
            return (getValue() & kVTDecodeInfo_FrameDropped) == kVTDecodeInfo_FrameDropped;
        }

        public String toString() {
            return "DecodeInfo: async="+asynchronous() + ", frameDropped="+frameDropped();
        }
    }
}
