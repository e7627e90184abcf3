/*
 * Declares the fixed set of Apple codec profiles: one AAC audio profile and three VideoToolbox
 * video encoders, all created as enabled, exposed as constants and through two factory methods.
 * Constructing the first VideoToolboxEncoder initializes that class, whose static encoder list is
 * queried from VideoToolbox, so loading these constants can run a native query.
 */
package de.lanteno.media.codec;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.util2.FourCharCodes;
import de.lanteno.media.av.util.CoreVideoBufferUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AppleCodecs {
    public static final AudioCodecProfile APPLE_AAC = new AudioCodecProfileBuilder(Codec.AAC, "Apple Media Frameworks", "Apple AAC")
            .setSampleRates(new int[]{44_100, 48_000, 96_000}).build();

    public static final VideoToolboxEncoder APPLE_H264 = new VideoToolboxEncoder(Codec.H264, "Apple H.264", Collections.singletonList(PixelFormat.YUV420P), true);
    /**
     * Pixel formats are given as four-character CoreVideo codes, packed to an int by FourCharCodes
     * and mapped by CoreVideoBufferUtil.
     */
    public static final VideoToolboxEncoder APPLE_JPEG = new VideoToolboxEncoder(Codec.JPG, "Apple JPEG", Arrays.asList(
            CoreVideoBufferUtil.fromCVPixelFormat(FourCharCodes.fourCharToInt("yuvs")),
            CoreVideoBufferUtil.fromCVPixelFormat(FourCharCodes.fourCharToInt("2vuy"))
    ), true);
    public static final VideoToolboxEncoder APPLE_PRORES = new VideoToolboxEncoder(Codec.PRORES, "Apple ProRes", proResPixelFormats(), true);

    /**
     * Each call returns a new LinkedHashSet in declaration order (H.264, JPEG, ProRes), so callers
     * may change it without affecting other callers.
     */
    public static final Set<? extends VideoEncoder> videoEncoders() {
        return Sets.newLinkedHashSet(Lists.newArrayList(APPLE_H264, APPLE_JPEG, APPLE_PRORES));
    }

    public static final Set<? extends AudioCodecProfile> audioCodecs() {
        return Sets.newLinkedHashSet(Lists.newArrayList(APPLE_AAC));
    }

    private static List<PixelFormat> proResPixelFormats() {
        List<PixelFormat> proResPixelFormats = new ArrayList<>();
        proResPixelFormats.add(CoreVideoBufferUtil.fromCVPixelFormat(FourCharCodes.fourCharToInt("v210")));
        proResPixelFormats.add(CoreVideoBufferUtil.fromCVPixelFormat(FourCharCodes.fourCharToInt("y416")));
        proResPixelFormats.add(CoreVideoBufferUtil.fromCVPixelFormat(FourCharCodes.fourCharToInt("2vuy")));
        return proResPixelFormats;
    }
}
