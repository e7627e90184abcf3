/*
 * Java wrapper for a VideoToolbox compression session. create passes a Ref out-parameter to
 * VTCompressionSessionCreate, sends the status to VideoToolboxErrorCode.checkStatus, and wraps the
 * pointer that the Ref then holds. encodeFrame and completeFrames pass this session back to the
 * native functions and check their statuses the same way. Encoded frames reach the output callback
 * given at creation, together with its refCon. VTEncodeInfoFlags is an int out-parameter whose
 * bits are read after encodeFrame returns.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.coremedia.CMTime;
import de.lanteno.apple.frameworks.util.GlobalVariable;
import de.lanteno.apple.frameworks.quartzcore.CVImageBuffer;

public class VTCompressionSession extends VTSession {

    /**
     * Example: a value of 3 sets both bits, so asynchronous() and frameDropped() both return true.
     */
    public static class VTEncodeInfoFlags extends IntByReference {
        public static final int kVTEncodeInfo_Asynchronous = 0x1;
        public static final int kVTEncodeInfo_FrameDropped = 0x2;

        public boolean asynchronous() {
            return (getValue() & kVTEncodeInfo_Asynchronous) == kVTEncodeInfo_Asynchronous;
        }

        public boolean frameDropped() {
            return (getValue() & kVTEncodeInfo_FrameDropped) == kVTEncodeInfo_FrameDropped;
        }

        @Override
        public String toString() {
            return "EncodeInfo: async=" + asynchronous() +
                    ", frameDropped=" + frameDropped();
        }

    }

    /**
     * Looked up by symbol name in the VideoToolbox library.
     */
    public static final GlobalVariable<CFString> VTVideoEncoderSpecification_EncoderID = GlobalVariable.of(VideoToolbox.LIB_NAME, "kVTVideoEncoderSpecification_EncoderID", CFString.class);

    public VTCompressionSession() {
    }

    public VTCompressionSession(Pointer peer) {
        super(peer);
    }

    /**
     * The parameter named clock supplies the codec type through value(). Both allocators are
     * passed as null, which in Core Foundation means the default allocator. The result is null if
     * the Ref is left empty.
     */
    public static VTCompressionSession create(int width, int height, CMVideoCodecType clock, CFDictionary encoderSpec, CFDictionary pixelBufferAttributes, VideoToolbox.VTCompressionOutputCallback cb, Pointer refCon) {
        VTCompressionSession.Ref ref = VTCompressionSession.byReference();
        int status = VideoToolbox.INSTANCE.VTCompressionSessionCreate(null, width, height, clock.value(), encoderSpec, pixelBufferAttributes, null, cb, refCon, ref);
        VideoToolboxErrorCode.checkStatus(status);
        return ref.vtCompressionSession();
    }

    public void invalidate() {
        VideoToolbox.INSTANCE.VTCompressionSessionInvalidate(this);
    }

    /**
     * Returns the type ID of compression sessions, widened from NativeLong to long.
     */
    public static long getCFStringTypeID() {
        return VideoToolbox.INSTANCE.VTCompressionSessionGetTypeID().longValue();
    }

    /**
     * infoFlags, if given, receives the encode info bits once the native call returns.
     */
    public void encodeFrame(CVImageBuffer cvImageBuffer, CMTime pts, CMTime dur, CFDictionary frameHints, Pointer sourceFrameRefCon, VTEncodeInfoFlags infoFlags) {
        int status = VideoToolbox.INSTANCE.VTCompressionSessionEncodeFrame(this, cvImageBuffer, pts, dur, frameHints, sourceFrameRefCon, infoFlags);
        VideoToolboxErrorCode.checkStatus(status);
    }


    /**
     * Asks the encoder to emit pending frames up to the given presentation timestamp.
     */
    public void completeFrames(CMTime completeUntilPts) {
        int status = VideoToolbox.INSTANCE.VTCompressionSessionCompleteFrames(this, completeUntilPts);
        VideoToolboxErrorCode.checkStatus(status);
    }

    /**
     * Turns the pointer written by the create call into a session, or into null if none was
     * written.
     */
    public static class Ref extends PointerByReference {
        public VTCompressionSession vtCompressionSession() {
            return (getValue() != null ? new VTCompressionSession(getValue()) : null);
        }
    }

    public static Ref byReference() {
        return new Ref();
    }

}
