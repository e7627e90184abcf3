/*
 * Represents a video encoder backed by VideoToolbox and checks whether the system offers an
 * encoder of a given codec type. isAvailable runs a native encoder-list query on every call;
 * queryEncoders copies each entry's names, ID and codec type into plain Java descriptors and
 * releases the CoreFoundation array once done. On anything other than macOS 10.8 or later the list
 * is empty, so no type is reported available.
 */
package de.lanteno.media.av;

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

    VideoToolboxEncoder(VideoCodec vcodec, String name, List<PixelFormat> pixelFormats, boolean hwAccelerated) {
        // The vendor is always the shared Apple provider name.
        super(vcodec, AppleProvider.providerName, name, pixelFormats, hwAccelerated);
    }

    public static boolean isAvailable(FourCC type) {
        // Matches on codec type only, so any encoder of that type counts, whatever its name or ID.
        return IterableUtils.any(queryEncoders(), descriptor -> {
            return descriptor != null && descriptor.encoderType.equals(type);
        });
    }

    private static List<VtCodecDescriptor> queryEncoders() {
        List<VtCodecDescriptor> enc = new ArrayList<>();
        if ((HardwareSupport.isMacOs()) && (HardwareSupport.isVersionAtLeast("10.8"))) {
            CFArray.Ref outValue = CFArray.byReference();
            // Passes no options dictionary; a nonzero status becomes a RuntimeException carrying
            // the status code.
            int result = VideoToolbox.INSTANCE.VTCopyVideoEncoderList((CFDictionary) null, outValue);
            if (result != 0) {
                throw new RuntimeException("unable to " + result);
            }

            // The copied array is released after the loop, which is why every value is converted
            // to a Java String or FourCC before that point.
            CFArray cfArray = outValue.cfArray();
            for (int i = 0; i < cfArray.size(); i++) {
                CFDictionary dict = (CFDictionary) cfArray.get(i);
                CFString codecNameRef = (CFString) dict.getValue(VideoToolbox.VTVideoEncoderList_CodecName.getValue());
                CFString displayNameRef = (CFString) dict.getValue(VideoToolbox.VTVideoEncoderList_DisplayName.getValue());
                CFNumber codecTypeRef = (CFNumber) dict.getValue(VideoToolbox.VTVideoEncoderList_CodecType.getValue());
                CFString encoderIdRef = (CFString) dict.getValue(VideoToolbox.VTVideoEncoderList_EncoderID.getValue());
                CFString encoderNameRef = (CFString) dict.getValue(VideoToolbox.VTVideoEncoderList_EncoderName.getValue());

                // The codec type arrives as a CFNumber and becomes a FourCC through its int value.
                enc.add(new VtCodecDescriptor(toJavaString(codecNameRef), toJavaString(displayNameRef), toJavaString(encoderNameRef), toJavaString(encoderIdRef), FourCC.fromInt(codecTypeRef.intValue())));
            }
            cfArray.release();
        }
        // Callers get a read-only view of the descriptors.
        return Collections.unmodifiableList(enc);
    }

    /**
     * Each string field read from an encoder entry passes through here.
     */
    private static String toJavaString(CFString codecNameRef) {
        // kCFStringEncodingUTF8
        return codecNameRef.getCString(134217984);
    }

    /**
     * Immutable record of one encoder-list entry; isAvailable reads only encoderType, and the
     * other fields appear only in toString.
     */
    private final static class VtCodecDescriptor {
        private final String codecName;

        private final String displayName;

        private final String encoderName;

        private final String encoderID;

        private final FourCC encoderType;

        VtCodecDescriptor(String codecName, String displayName, String encoderName, String encoderID, FourCC encoderType) {
            this.codecName = codecName;
            this.displayName = displayName;
            this.encoderName = encoderName;
            this.encoderID = encoderID;
            this.encoderType = encoderType;
        }

        @Override
        public String toString() {
            return "VTCodecDescriptor{" +
                    "codecName='" + codecName + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", encoderName='" + encoderName + '\'' +
                    ", encoderID='" + encoderID + '\'' +
                    ", encoderType=" + encoderType +
                    '}';
        }
    }
}
