/*
 * Java wrapper for a VideoToolbox decompression session. create passes a format description, an
 * optional decoder specification, destination buffer attributes and a callback record to
 * VTDecompressionSessionCreate, then wraps the pointer left in a Ref. decodeFrame submits sample
 * buffers, and decoded images reach the callback in the record. waitForAsynchronousFrames and
 * finishDelayedFrames flush pending work. Each native call that returns a status sends it to
 * VideoToolboxErrorCode.checkStatus.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.coremedia.CMVideoFormatDescription;
import de.lanteno.apple.frameworks.quartzcore.CVPixelBuffer;

public class VTDecompressionSession extends VTSession {

    /**
     * Uses the same bit values as the kVTDecodeInfo constants on VideoToolbox.
     */
    public static class VTDecodeInfoFlags extends IntByReference {
        public static final int kVTDecodeInfo_Asynchronous = 0x1;
        public static final int kVTDecodeInfo_FrameDropped = 0x2;

        public boolean asynchronous() {
            return (getValue() & kVTDecodeInfo_Asynchronous) == kVTDecodeInfo_Asynchronous;
        }

        public boolean frameDropped() {
            return (getValue() & kVTDecodeInfo_FrameDropped) == kVTDecodeInfo_FrameDropped;
        }

        @Override
        public String toString() {
            return "DecodeInfo: async=" + asynchronous() +
                    ", frameDropped=" + frameDropped();
        }
    }

    /**
     * These bits are OR-ed into decodeFrame's int argument. Example: asynchronous plus temporal
     * processing is 0x1 | 0x8 = 9.
     */
    public static class VTDecodeFrameFlags extends IntByReference {
        public static final int kVTDecodeFrame_EnableAsynchronousDecompression = 0x1<<0;
        public static final int kVTDecodeFrame_DoNotOutputFrame = 0x1<<1;
        public static final int kVTDecodeFrame_1xRealTimePlayback = 0x1<<2;
        public static final int kVTDecodeFrame_EnableTemporalProcessing = 0x1<<3;
    }

    public VTDecompressionSession() {
    }

    public VTDecompressionSession(Pointer peer) {
        super(peer);
    }

    /**
     * The allocator is passed as null, meaning the default one. The result is null if the Ref
     * stays empty.
     */
    public static VTDecompressionSession create(CMVideoFormatDescription cmVideoFormatDescription, CFDictionary videoDecoderSpec, CFDictionary destImgBufAttr, VTDecompressionOutputCallbackRecord callbackRec) {
        VTDecompressionSession.Ref ref = VTDecompressionSession.byReference();
        int status = VideoToolbox.INSTANCE.VTDecompressionSessionCreate(null, cmVideoFormatDescription, videoDecoderSpec, destImgBufAttr, callbackRec, ref);
        VideoToolboxErrorCode.checkStatus(status);
        return ref.vtDecompressionSession();
    }

    public void invalidate() {
        VideoToolbox.INSTANCE.VTDecompressionSessionInvalidate(this);
    }

    /**
     * Asks the library for the decompression session type ID each time instead of using an
     * inherited value.
     */
    @Override
    public long getTypeID() {
        return VideoToolbox.INSTANCE.VTDecompressionSessionGetTypeID();
    }

    /**
     * Under Core Foundation's Copy rule the caller owns the returned buffer.
     */
    public CVPixelBuffer copyBlackPixelBuffer() {
        CVPixelBuffer.Ref ref = CVPixelBuffer.byReference();
        int status = VideoToolbox.INSTANCE.VTDecompressionSessionCopyBlackPixelBuffer(this, ref);
        VideoToolboxErrorCode.checkStatus(status);
        return ref.cvPixelBuffer();
    }

    /**
     * Frames decoded with asynchronous decompression may still be pending when decodeFrame
     * returns; this blocks until they are emitted.
     */
    public void waitForAsynchronousFrames() {
        int status = VideoToolbox.INSTANCE.VTDecompressionSessionWaitForAsynchronousFrames(this);
        VideoToolboxErrorCode.checkStatus(status);
    }

    public void finishDelayedFrames() {
        int status = VideoToolbox.INSTANCE.VTDecompressionSessionFinishDelayedFrames(this);
        VideoToolboxErrorCode.checkStatus(status);
    }

    /**
     * sourceFrameRefCon comes back in the callback for this frame. infoFlagsOut receives the
     * decode info bits.
     */
    public void decodeFrame(CMSampleBuffer sampleBuffer, int decodeFlags, Pointer sourceFrameRefCon, VTDecodeInfoFlags infoFlagsOut) {
        int status = VideoToolbox.INSTANCE.VTDecompressionSessionDecodeFrame(this, sampleBuffer, decodeFlags, sourceFrameRefCon, infoFlagsOut);
        VideoToolboxErrorCode.checkStatus(status);
    }

    public static class Ref extends PointerByReference {
        public VTDecompressionSession vtDecompressionSession() {
            return (getValue() != null ? new VTDecompressionSession(getValue()) : null);
        }
    }

    public static Ref byReference() {
        return new Ref();
    }

}
