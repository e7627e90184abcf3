/*
 * Declares Apple-framework encoder descriptions as static constants: one AAC audio stream and four
 * video encoders, all marked intra-frame-only. The constants are handed out as insertion-ordered
 * sets. Pixel formats for the JPEG and ProRes encoders come from Core Video four-character codes
 * through VideoCodecMapper, so they are resolved when the class is initialised.
 */
package de.lanteno.media.av;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.media.av.format.VideoCodecMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AppleCodecs {

	/**
	 * Built with the three listed sample rates; what they restrict is decided by
	 * AudioStreamBuilder.
	 */
	public static final AudioStream aacEncoder =
			new AudioStreamBuilder(Codec2.AAC, "Apple Media Frameworks", "Apple AAC")
					.withSampleRates(44100, 48000, 96000)
					.build();


	public static final AppleVideoEncoder h264Encoder = new AppleVideoEncoder(Codec2.H264, "Apple H.264", Collections.singletonList(de.lanteno.media.av.PixelFormat.YUV420P), true);

	public static final AppleVideoEncoder hevcEncoder = new AppleVideoEncoder(Codec2.HEVC, "Apple HEVC", Lists.newArrayList(de.lanteno.media.av.PixelFormat.YUV420P, de.lanteno.media.av.PixelFormat.YUV420P10LE), true);

	public static final AppleVideoEncoder jpegEncoder = new AppleVideoEncoder(Codec2.JPG, "Apple JPEG",
			Arrays.asList(
					VideoCodecMapper.fromCoreVideoFormat(FourCC.codeOf("yuvs")), // YUY2 YUV 4:2:2
					VideoCodecMapper.fromCoreVideoFormat(FourCC.codeOf("2vuy"))  // UYVY YUV 4:2:2
			),
			true
	);

	public static final AppleVideoEncoder proResEncoder = new AppleVideoEncoder(Codec2.PRORES, "Apple ProRes", proResPixelFormats(), true);

	/**
	 * Builds a new set on each call, so a caller can change it without touching the constants. The
	 * linked set keeps the order H.264, HEVC, JPEG, ProRes.
	 */
	public static final Set<? extends VideoEncoder> getVideoEncoders() {

		return Sets.newLinkedHashSet(Lists.newArrayList(
				h264Encoder,
				hevcEncoder,
				jpegEncoder,
				proResEncoder
		));
	}

	public static final Set<? extends AudioStream> getAudioEncoders() {

		return Sets.newLinkedHashSet(Lists.newArrayList(aacEncoder));
	}

	/**
	 * Runs while the static field proResEncoder is initialised. The list must not be empty,
	 * because VideoEncoder rejects an empty pixel-format list.
	 */
	private static List<PixelFormat> proResPixelFormats() {

		List<PixelFormat> result = new ArrayList<>();

		result.add(VideoCodecMapper.fromCoreVideoFormat(FourCC.codeOf("v210"))); // v210 10 bit 4:2:2;
		result.add(VideoCodecMapper.fromCoreVideoFormat(FourCC.codeOf("y416"))); // y416 4444 YUVA ProRes
		result.add(VideoCodecMapper.fromCoreVideoFormat(FourCC.codeOf("2vuy"))); // UYVY YUV 4:2:2

		return result;
	}
}
