/*
 * Defines the fixed set of encoders offered through the Apple media frameworks: one AAC audio
 * stream and four VideoToolbox video encoders, each built once in a static initializer when the
 * class loads. The initializers run in declaration order, so appleProRes calls the static helper
 * proResPixelFormats during class setup. The two accessor methods hand out fresh insertion-ordered
 * sets of these shared instances.
 */
package de.lanteno.media.av;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.util.FourCc;
import de.lanteno.media.av.format.VideoFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AppleCodecs {
    public static final AudioStream appleAac;
    static {
        // Only these three sample rates are declared for the stream.
        appleAac = new AudioStreamBuilder(Codec2.AAC, AppleProvider.providerName, "Apple AAC")
                .withSampleRates(new int[]{44100, 48000, 96000}).build();
    }

    public static final VideoToolboxEncoder appleH264;
    static {
        // All four video encoders here pass true as the hardware flag; H.264 declares a single
        // pixel format.
        appleH264 = new VideoToolboxEncoder(Codec2.H264, "Apple H.264", Collections.singletonList(PixelFormat.YUV420P), true);
    }

    public static final VideoToolboxEncoder appleHevc;
    static {
        appleHevc = new VideoToolboxEncoder(Codec2.HEVC, "Apple HEVC", Lists.newArrayList(PixelFormat.YUV420P, PixelFormat.YUV420P10LE), true);
    }

    public static final VideoToolboxEncoder appleJpeg;
    static {
        appleJpeg = new VideoToolboxEncoder(Codec2.JPG, "Apple JPEG", Arrays.asList(VideoFormats.toPixelFormat(FourCc.fromFourCc("yuvs")),
                                                                                  VideoFormats.toPixelFormat(FourCc.fromFourCc("2vuy"))), true);
    }

    public static final VideoToolboxEncoder appleProRes;
    static {
        appleProRes = new VideoToolboxEncoder(Codec2.PRORES, "Apple ProRes", proResPixelFormats(), true);
    }

    public static final Set<? extends VideoEncoder> videoEncoders() {
        // Builds a new LinkedHashSet on every call, so iteration order is H.264, HEVC, JPEG,
        // ProRes, and a caller that edits the set changes only its own copy.
        return Sets.newLinkedHashSet(Lists.newArrayList(appleH264, appleHevc, appleJpeg, appleProRes));
    }

    public static final Set<? extends AudioStream> audioCodecs() {
        return Sets.newLinkedHashSet(Lists.newArrayList(appleAac));
    }

    private static List<PixelFormat> proResPixelFormats() {
        // List order carries over as the encoder's pixel format order, since VideoEncoder copies
        // it into a new ArrayList.
        List<PixelFormat> result = new ArrayList<>();
        result.add(VideoFormats.toPixelFormat(FourCc.fromFourCc("v210")));
        result.add(VideoFormats.toPixelFormat(FourCc.fromFourCc("y416")));
        result.add(VideoFormats.toPixelFormat(FourCc.fromFourCc("2vuy")));
        return result;
    }
}
