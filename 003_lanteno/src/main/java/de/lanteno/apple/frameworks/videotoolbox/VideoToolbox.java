/*
 * JNA binding to the VideoToolbox library. INSTANCE is loaded when the interface is initialized,
 * and each method maps to the C function of the same name, with wrapper objects passed as their
 * native pointers. Int results are OSStatus codes that the wrapper classes check, and
 * out-parameters come back through Ref types. The GlobalVariable fields look up exported CFString
 * keys in the same library by symbol name. The two callback interfaces describe the functions the
 * library calls with decoded images or encoded sample buffers.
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
import de.lanteno.apple.frameworks.util.GlobalVariable;
import de.lanteno.apple.frameworks.quartzcore.CVImageBuffer;
import de.lanteno.apple.frameworks.quartzcore.CVPixelBuffer;

public interface VideoToolbox extends Library {

    String LIB_NAME = "VideoToolbox";
    /**
     * If the library cannot be loaded, JNA throws when the interface is initialized, so every
     * wrapper fails on its first use.
     */
    VideoToolbox INSTANCE = Native.loadLibrary(LIB_NAME, VideoToolbox.class);

    /**
     * Keys of the dictionaries inside the array that VTCopyVideoEncoderList returns.
     */
    GlobalVariable<CFString> VTVideoEncoderList_CodecType = GlobalVariable.of(LIB_NAME, "kVTVideoEncoderList_CodecType", CFString.class);
    GlobalVariable<CFString> VTVideoEncoderList_EncoderID = GlobalVariable.of(LIB_NAME, "kVTVideoEncoderList_EncoderID", CFString.class);
    GlobalVariable<CFString> VTVideoEncoderList_CodecName = GlobalVariable.of(LIB_NAME, "kVTVideoEncoderList_CodecName", CFString.class);
    GlobalVariable<CFString> VTVideoEncoderList_EncoderName = GlobalVariable.of(LIB_NAME, "kVTVideoEncoderList_EncoderName", CFString.class);
    GlobalVariable<CFString> VTVideoEncoderList_DisplayName = GlobalVariable.of(LIB_NAME, "kVTVideoEncoderList_DisplayName", CFString.class);

    /**
     * Same bit values as the constants in VTDecompressionSession.VTDecodeInfoFlags.
     */
    int kVTDecodeInfo_Asynchronous = 0x1;
    int kVTDecodeInfo_FrameDropped = 0x2;

    /**
     * The first argument is an options dictionary. The returned array follows the Copy rule, so
     * the caller owns it.
     */
    int VTCopyVideoEncoderList(CFDictionary cfDictionary, CFArray.Ref outCFArray);

    int VTSessionCopySupportedPropertyDictionary(VTSession session, CFDictionary.Ref refOut);

    /**
     * value receives a retained reference to the property, created with the given allocator.
     */
    int VTSessionCopyProperty(VTSession session, CFString propertyKey, CFAllocator allocator, PointerByReference value);

    int VTSessionSetProperty(VTSession session, CFString propertyKey, CFType propertyValue);

    int VTDecompressionSessionCreate(
            CFAllocator cfAllocator,
            CMVideoFormatDescription videoFormatDescription,
            CFDictionary videoDecoderSpec,
            CFDictionary destinationImageBufferAttributes,
            VTDecompressionOutputCallbackRecord callbackRecord,
            VTDecompressionSession.Ref decompressionSessionOut);

    void VTDecompressionSessionInvalidate(VTDecompressionSession vtDecompressionSession);

    /**
     * CFTypeID is a C unsigned long, which long matches in width on 64-bit macOS.
     */
    long VTDecompressionSessionGetTypeID();

    int VTDecompressionSessionCopyBlackPixelBuffer(VTDecompressionSession vtDecompressionSession, CVPixelBuffer.Ref pixelBufferOut);

    int VTDecompressionSessionWaitForAsynchronousFrames(VTDecompressionSession vtDecompressionSession);

    int VTDecompressionSessionFinishDelayedFrames(VTDecompressionSession vtDecompressionSession);

    /**
     * decodeFlags is an OR of VTDecodeFrameFlags constants. infoFlagsOut is written before the
     * call returns.
     */
    int VTDecompressionSessionDecodeFrame(VTDecompressionSession vtDecompressionSession,
                                          CMSampleBuffer sampleBuffer,
                                          int decodeFlags,
                                          Pointer sourceFrameRefCon,
                                          VTDecompressionSession.VTDecodeInfoFlags infoFlagsOut);

    /**
     * The library calls this once for each decoded frame, with that frame's own status and its
     * kVTDecodeInfo bits. The Java object must stay reachable as long as the session may call it,
     * or JNA's native stub can be freed.
     */
    public interface VTDecompressionOutputCallback extends Callback {
        public void invoke(Pointer decompressionOutputRefCon, Pointer sourceFrameRefCon,
                                  int status, int infoFlags,
                                  CVImageBuffer imageBuffer,
                                  CMTime presentationTimeStamp,
                                  CMTime presentationDuration);

    }

    /**
     * codecType is the four-character code as an int. Null allocators select the defaults.
     */
    public int VTCompressionSessionCreate (
            CFAllocator allocator,
            int width,
            int height,
            int codecType,
            CFDictionary encoderSpecification,
            CFDictionary sourceImageBufferAttributes,
            CFAllocator compressedDataAllocator,
            VTCompressionOutputCallback outputCallback,
            Pointer outputCallbackRefCon,
            VTCompressionSession.Ref vtCompressionSessionOut);

    void VTCompressionSessionInvalidate(VTCompressionSession session);

    NativeLong VTCompressionSessionGetTypeID();

    /**
     * The CMTime values are passed by value, and frameProperties may be null.
     */
    int VTCompressionSessionEncodeFrame(VTCompressionSession vtCompressionSession, CVImageBuffer imageBuffer, CMTime presentationTimeStamp,
                                        CMTime duration,
                                        CFDictionary frameProperties,
                                        Pointer sourceFrameRefCon,
                                        VTCompressionSession.VTEncodeInfoFlags infoFlagsOut);

    /**
     * Passing an invalid CMTime completes every pending frame.
     */
    public int VTCompressionSessionCompleteFrames(VTCompressionSession vtCompressionSession, CMTime completeUntilPresentationTimeStamp);


    /**
     * Receives each encoded sample buffer together with the refCon given at creation. As with the
     * decode callback, the Java object must stay reachable while the session is alive.
     */
    public interface VTCompressionOutputCallback extends Callback {
        public void invoke(Pointer refCon, Pointer sourceFrameRefCon,
                           int status, int infoFlags,
                           CMSampleBuffer sampleBuffer);

    }


}
