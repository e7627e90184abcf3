/*
 * Wraps a VideoToolbox compression session around the JNA binding in VideoToolbox.INSTANCE. create
 * hands its arguments to VTCompressionSessionCreate and gets the session back through a Ref
 * out-parameter. create, encodeFrame and completeFrames pass the returned status to
 * VideoToolboxError.throwIfError, while invalidate returns nothing to check. VTEncodeInfoFlags is
 * the out-parameter that reports per-frame results as bits.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.coremedia.CMTime;
import de.lanteno.apple.frameworks.coremedia.EncoderSpecification;
import de.lanteno.apple.frameworks.quartzcore.CVImageBuffer;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

public class VTCompressionSession extends VTSession {
    /**
     * Key resolved by its symbol name in the VideoToolbox framework through LazyGlobal.
     */
    public static final LazyGlobal<CFString> VTVideoEncoderSpecification_EncoderID = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderSpecification_EncoderID", CFString.class);

    public VTCompressionSession() {
    }

    public VTCompressionSession(final Pointer p) {
        super(p);
    }

    public static VTCompressionSession create(final int width, final int height, final EncoderSpecification specification, final CFDictionary options, final CFDictionary sourceImageBufferAttributes, final VideoToolbox.VTCompressionOutputCallback callback, final Pointer refcon) {
        final Ref ref = byReference();
        // The allocators are null, which Core Foundation treats as the default allocator.
        // specification supplies the codec type integer, options fills the encoder-specification
        // slot and sourceImageBufferAttributes fills the next dictionary slot.
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTCompressionSessionCreate(null, width, height, specification.getValue(), options, sourceImageBufferAttributes, null, callback, refcon, ref));
        // Gives null instead of a session when the out pointer was left unset.
        return ref.vtCompressionSession();
    }

    public void invalidate() {
        VideoToolbox.INSTANCE.VTCompressionSessionInvalidate(this);
    }

    public static long getCFStringTypeID() {
        // The native type id comes back as a NativeLong and is widened to a Java long.
        return VideoToolbox.INSTANCE.VTCompressionSessionGetTypeID().longValue();
    }

    /**
     * infoFlags is filled by the call and can be read after it returns.
     */
    public void encodeFrame(final CVImageBuffer imageBuffer, final CMTime presentationTimeStamp, final CMTime duration, final CFDictionary frameProperties, final Pointer sourceFrameRefcon, final VTEncodeInfoFlags infoFlags) {
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTCompressionSessionEncodeFrame(this, imageBuffer, presentationTimeStamp, duration, frameProperties, sourceFrameRefcon, infoFlags));
    }

    public void completeFrames(final CMTime completeUntilPtimeStamp) {
        VideoToolboxError.throwIfError(VideoToolbox.INSTANCE.VTCompressionSessionCompleteFrames(this, completeUntilPtimeStamp));
    }

    public static Ref byReference() {
        return new Ref();
    }

    public static class Ref extends PointerByReference {
        public VTCompressionSession vtCompressionSession() {
            // Checking for null avoids wrapping an empty out pointer in a session object.
            return getValue() != null ? new VTCompressionSession(getValue()) : null;
        }
    }

    /**
     * Out-parameter receiving the info flags of a frame passed to VTCompressionSessionEncodeFrame.
     */
    public static class VTEncodeInfoFlags extends IntByReference {
        public static final int kVTEncodeInfo_Asynchronous = 1 << 0;
        public static final int kVTEncodeInfo_FrameDropped = 1 << 1;

        /**
         * Example: a value of 3 makes both asynchronous and frameDropped true, and a value of 2
         * makes only frameDropped true.
         */
        public boolean asynchronous() {
            return (getValue() & kVTEncodeInfo_Asynchronous) == kVTEncodeInfo_Asynchronous;
        }

        public boolean frameDropped() {
            return (getValue() & kVTEncodeInfo_FrameDropped) == kVTEncodeInfo_FrameDropped;
        }

        public String toString() {
            return "EncodeInfo: async="+asynchronous() + ", frameDropped="+frameDropped();
        }
    }
}
