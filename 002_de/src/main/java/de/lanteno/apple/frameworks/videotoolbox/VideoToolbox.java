/*
 * Binds VideoToolbox C functions through JNA, with INSTANCE loaded from the framework when the
 * interface initializes. Most functions return an int status that the session wrappers check, and
 * they hand results back through Ref out-parameters. Constant keys are resolved by symbol name
 * through LazyGlobal, and the two Callback interfaces let native code call back into Java with
 * encoded samples or decoded image buffers.
 */
package de.lanteno.apple.frameworks.videotoolbox;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.corefoundation.CFAllocator;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFType;
import de.lanteno.apple.frameworks.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.coremedia.CMTime;
import de.lanteno.apple.frameworks.coremedia.CMVideoFormatDescription;
import de.lanteno.apple.frameworks.quartzcore.CVImageBuffer;
import de.lanteno.apple.frameworks.quartzcore.CVPixelBuffer;
import de.lanteno.apple.frameworks.util2.LazyGlobal;

public interface VideoToolbox extends Library {

    /**
     * Keys for reading each entry of the list that VTCopyVideoEncoderList returns.
     */
    LazyGlobal<CFString> VTVideoEncoderList_CodecType = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderList_CodecType", CFString.class);
    LazyGlobal<CFString> VTVideoEncoderList_EncoderID = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderList_EncoderID", CFString.class);
    LazyGlobal<CFString> VTVideoEncoderList_CodecName = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderList_CodecName", CFString.class);
    LazyGlobal<CFString> VTVideoEncoderList_EncoderName = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderList_EncoderName", CFString.class);
    LazyGlobal<CFString> VTVideoEncoderList_DisplayName = LazyGlobal.create("VideoToolbox", "kVTVideoEncoderList_DisplayName", CFString.class);

    /**
     * Fills encoderListOut with the available encoders. encoderSpecS narrows the list.
     */
    int VTCopyVideoEncoderList(CFDictionary encoderSpecS, CFArray.Ref encoderListOut);

    int VTSessionCopySupportedPropertyDictionary(VTSession session, CFDictionary.Ref dictionaryOut);
    /**
     * The output is a bare PointerByReference because the value's CF type varies with the key.
     */
    int VTSessionCopyProperty(VTSession session, CFString propertyKey, CFAllocator allocator, PointerByReference propertyValueOut);
    int VTSessionSetProperty(VTSession session, CFString propertyKey, CFType propertyValue);

    /**
     * JNA passes the record structure by pointer, so its field order must match the native record.
     */
    int VTDecompressionSessionCreate(CFAllocator allocator, CMVideoFormatDescription videoFormatDescription, CFDictionary decoderSpecification, CFDictionary destinationImageBufferAttributes, VTDecompressionOutputCallbackRecord outputCallback, VTDecompressionSession.Ref decompressionSessionOut);
    void VTDecompressionSessionInvalidate(VTDecompressionSession session);
    /**
     * The decompression type id is declared as a Java long, while the compression one uses
     * NativeLong.
     */
    long VTDecompressionSessionGetTypeID();
    int VTDecompressionSessionCopyBlackPixelBuffer(VTDecompressionSession session, CVPixelBuffer.Ref newPixelBufferOut);
    int VTDecompressionSessionWaitForAsynchronousFrames(VTDecompressionSession session);
    int VTDecompressionSessionFinishDelayedFrames(VTDecompressionSession session);
    int VTDecompressionSessionDecodeFrame(VTDecompressionSession session, CMSampleBuffer sample, int decodeFlags, Pointer sourceFrameRefcon, VTDecompressionSession.VTDecodeInfoFlags infoFlagsOut);

    /**
     * codecType is a plain int code, and both allocator parameters accept null for the default.
     */
    int VTCompressionSessionCreate(CFAllocator alloc, int w, int h, int codecType, CFDictionary encoderSpecification, CFDictionary sourceImgBufScalesOpt, CFAllocator compressedDataAlloc, VTCompressionOutputCallback cb, Pointer refcon, VTCompressionSession.Ref compressionSessionOut);
    void VTCompressionSessionInvalidate(VTCompressionSession session);
    NativeLong VTCompressionSessionGetTypeID();
    /**
     * infoFlagsOut receives the encode result bits that VTEncodeInfoFlags decodes.
     */
    int VTCompressionSessionEncodeFrame(VTCompressionSession session, CVImageBuffer imageBuffer, CMTime presentationTimeStamp, CMTime duration, CFDictionary frameProps, Pointer sourceFrameRefcon, VTCompressionSession.VTEncodeInfoFlags infoFlagsOut);
    int VTCompressionSessionCompleteFrames(VTCompressionSession session, CMTime completeUntilPresentationTimeStamp);

    /**
     * These values equal the constants in VTDecompressionSession.VTDecodeInfoFlags.
     */
    int kVTDecodeInfo_Asynchronous = 1 << 0;
    int kVTDecodeInfo_FrameDropped = 1 << 1;

    /**
     * Loaded once when the interface initializes. The load uses its own literal rather than
     * LIB_NAME.
     */
    VideoToolbox INSTANCE = (VideoToolbox) Native.loadLibrary("VideoToolbox", VideoToolbox.class);

    String LIB_NAME = "VideoToolbox";

    interface VTCompressionOutputCallback extends Callback {
        /**
         * Called with the refcon given at session creation and the per-frame refcon given to
         * encodeFrame, plus the status, the info flag bits and the encoded sample buffer.
         */
        void  onEncodedFrame(Pointer outputCallbackRefcon, Pointer sourceFrameRefcon, int status, int infoFlags, CMSampleBuffer sampleBuffer);
    }

    interface VTDecompressionOutputCallback extends Callback {
        // Receives each decompressed frame with its status, info flags and timing
        void onDecodedFrame(Pointer decompressionOutputRefCon, Pointer sourceFrameRefCon, int status, int infoFlags, CVImageBuffer imageBuffer, CMTime presentationTimeStamp, CMTime presentationDuration);
    }
}
