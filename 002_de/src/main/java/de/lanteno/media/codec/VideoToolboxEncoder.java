/*
 * VideoEncoder with the provider fixed to "Apple Media Frameworks", plus a view of the encoders
 * VideoToolbox reports. queryEncoders asks VTCopyVideoEncoderList for them only when
 * HardwareSupport reports a Mac at version 10.8 or later, otherwise yielding an empty list. The
 * static encoders list holds one result taken at class initialization, while isEncoderAvailable
 * runs a fresh query on each call.
 */
package de.lanteno.media.codec;

import de.lanteno.media.av.FourCC;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.videotoolbox.VideoToolbox;
import de.lanteno.collect.IterableUtils;
import de.lanteno.platform.HardwareSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoToolboxEncoder extends VideoEncoder {

    /**
     * Encoder ids in the form compared against CodecDescriptor2.getId, usable as the argument of
     * isEncoderAvailable.
     */
    public static final String RGB24_ENCODER_ID = "com.apple.videotoolbox.videoencoder.24rgb";
    public static final String ARGB32_ENCODER_ID = "com.apple.videotoolbox.videoencoder.32argb";
    public static final String PRORES422_ENCODER_ID = "com.apple.videotoolbox.videoencoder.prores422";
    public static final String PRORES422HQ_ENCODER_ID = "com.apple.videotoolbox.videoencoder.prores422hq";
    public static final String PRORES422LT_ENCODER_ID = "com.apple.videotoolbox.videoencoder.prores422lt";
    public static final String PRORES422PROXY_ENCODER_ID = "com.apple.videotoolbox.videoencoder.prores422proxy";
    public static final String PRORES4444_ENCODER_ID = "com.apple.videotoolbox.videoencoder.prores4444";
    public static final String H264_ENCODER_ID = "com.apple.videotoolbox.videoencoder.h264";
    public static final String H263_ENCODER_ID = "com.apple.videotoolbox.videoencoder.h263";
    public static final String JPEG_ENCODER_ID = "com.apple.videotoolbox.videoencoder.jpeg";

    /**
     * Filled while the class initializes, so the first use of the class, such as creating an
     * encoder constant, triggers the native query; a failure there surfaces as
     * ExceptionInInitializerError.
     */
    public static final List<CodecDescriptor2> encoders = queryEncoders();

    protected VideoToolboxEncoder(VideoCodec codec, String name, List<PixelFormat> pixelFormats, boolean enabled) {
        super(codec, "Apple Media Frameworks", name, pixelFormats, enabled);
    }

    public static boolean isEncoderAvailable(String id) {
        // Builds a new list from the native query each time, then checks whether any entry's id
        // equals the given one.
        return IterableUtils.contains(queryEncoders(), new CodecIdPredicate(id));
    }

    private static List<CodecDescriptor2> queryEncoders() {
        List<CodecDescriptor2> encoders = new ArrayList<>();
        if (HardwareSupport.isMac() && HardwareSupport.isAtLeast("10.8")) {
            CFArray.Ref supportedEncoders = CFArray.byReference();
            int errorCode = VideoToolbox.INSTANCE.VTCopyVideoEncoderList(null, supportedEncoders);
            // Any non-zero status aborts the whole query with a RuntimeException carrying the
            // code; no partial list is returned.
            if (errorCode != 0) {
                throw new RuntimeException("unable to " + errorCode);
            }
            CFArray cfArray = supportedEncoders.cfArray();
            for (int i = 0; i < cfArray.size(); i++) {
                CFDictionary elem = (CFDictionary) cfArray.get(i);
                // Each entry is a dictionary read with five VideoToolbox keys; the numeric codec
                // type becomes a FourCC through its int value.
                CFString codecName = (CFString) elem.getValue(VideoToolbox.VTVideoEncoderList_CodecName.get());
                CFString displayName = (CFString) elem.getValue(VideoToolbox.VTVideoEncoderList_DisplayName.get());
                CFNumber codecType = (CFNumber) elem.getValue(VideoToolbox.VTVideoEncoderList_CodecType.get());
                CFString encoderId = (CFString) elem.getValue(VideoToolbox.VTVideoEncoderList_EncoderID.get());
                CFString encoderName = (CFString) elem.getValue(VideoToolbox.VTVideoEncoderList_EncoderName.get());
                encoders.add(new CodecDescriptor2(
                        toJavaString(codecName),
                        toJavaString(displayName),
                        toJavaString(encoderName),
                        toJavaString(encoderId),
                        FourCC.of(codecType.intValue())
                ));
            }
            // Released only after every entry has been turned into Java strings and a FourCC, so
            // no descriptor depends on the native array.
            cfArray.release();
        }
        // Wrapped as unmodifiable, so the shared encoders list cannot be changed by callers.
        return Collections.unmodifiableList(encoders);
    }



    /**
     * A null cfString throws NullPointerException.
     */
    private static String toJavaString(CFString cfString) {
        //kCFStringEncodingUTF8
        return cfString.getCString(0x08000100);
    }


}
