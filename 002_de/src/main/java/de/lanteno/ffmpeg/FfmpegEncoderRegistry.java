/*
 * Builds the fixed set of libavcodec encoder profiles during class initialization: each constant
 * runs a builder over an FfmpegCodec, and registerVideoEncoder or registerAudioEncoder builds the
 * profile and appends it to a LinkedHashSet. Video profiles name their pixel formats here, while
 * most audio profiles leave sample rates and formats to the builder, so FfmpegAudioEncoder reads
 * them from libavcodec on first use when they are null. The find methods use Guava's
 * Iterables.find with a null default and return the first profile, in declaration order, whose
 * type or codec matches.
 */
package de.lanteno.ffmpeg;

import com.google.common.collect.Iterables;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.codec.VideoCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>Registry of the libavcodec video and audio encoder profiles.
 */
public class FfmpegEncoderRegistry {

    /**
     * Both sets must precede the constants, since static initializers run in text order and
     * registering into a null set would throw during class initialization.
     */
    private static final Set<FfmpegVideoEncoder> VIDEO_ENCODERS = new LinkedHashSet<>();
    private static final Set<FfmpegAudioEncoder> AUDIO_ENCODERS = new LinkedHashSet<>();

    /**
     * withFlag(true) is set on MPEG2_VIDEO, MPEG4, V210, PRORES_KS, PRORES_AW, DNXHD and FFV1
     * only; the other video profiles keep the builder's default.
     */
    public static final FfmpegVideoEncoder MPEG2_VIDEO = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.MPEG2VIDEO, "libavcodec MPEG-2 Video")
            .withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P)
            .withFlag(true));
    public static final FfmpegVideoEncoder MJPEG = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.MJPEG, "libavcodec MJPEG Video")
            .withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
    public static final FfmpegVideoEncoder PNG = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.PNG, "libavcodec PNG Video")
            .withPixelFormats(PixelFormat.BGRA, PixelFormat.RGBA, PixelFormat.RGB24));
    public static final FfmpegVideoEncoder TIFF = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.TIFF, "libavcodec TIFF Video")
            .withPixelFormats(PixelFormat.RGB24, PixelFormat.RGB48LE, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
    /**
     * X264 is registered before OPENH264, so when both report the same VideoCodec,
     * findVideoEncoder returns X264.
     */
    public static final FfmpegVideoEncoder X264 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.LIBX264, "libavcodec X264 Video")
            .withPixelFormats(PixelFormat.YUV420P));
    public static final FfmpegVideoEncoder OPENH264 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.LIBOPENH264, "libavcodec OpenH264 Video")
            .withPixelFormats(PixelFormat.YUV420P));
    public static final FfmpegVideoEncoder MPEG4 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.MPEG4, "libavcodec MPEG-4 Video")
            .withPixelFormats(PixelFormat.YUV420P)
            .withFlag(true));
    public static final FfmpegVideoEncoder WMV2 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.WMV2, "libavcodec WMV 2 Video")
            .withPixelFormats(PixelFormat.YUV420P));
    public static final FfmpegVideoEncoder FLV = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.FLV, "libavcodec FLV Video")
            .withPixelFormats(PixelFormat.YUV420P));
    public static final FfmpegVideoEncoder RAW_VIDEO = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.RAWVIDEO, "libavcodec Raw Video")
            .withPixelFormats(PixelFormat.UYVY422));
    public static final FfmpegVideoEncoder V210 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.V210, "libavcodec V210 Video")
            .withPixelFormats(PixelFormat.YUV422P10LE)
            .withFlag(true));
    /**
     * PRORES_KS and PRORES_AW share a description and pixel formats; when their types match,
     * declaration order puts PRORES_KS first for findVideoEncoder.
     */
    public static final FfmpegVideoEncoder PRORES_KS = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.PRORES_KS, "libavcodec Prores")
            .withPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE)
            .withFlag(true));
    public static final FfmpegVideoEncoder PRORES_AW = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.PRORES_AW, "libavcodec Prores")
            .withPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE)
            .withFlag(true));
    public static final FfmpegVideoEncoder DNXHD = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.DNXHD, "libavcodec DNxHD")
            .withPixelFormats(PixelFormat.YUV422P, PixelFormat.YUV422P10LE)
            .withFlag(true));
    /**
     * FFV1 has the longest pixel format list here, with nine entries.
     */
    public static final FfmpegVideoEncoder FFV1 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.FFV1, "libavcodec FFV1")
            .withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUV420P16LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.BGRA)
            .withFlag(true));
    public static final FfmpegVideoEncoder VP8 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.VP8, "libavcodec VP8 Video")
            .withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUVA420P));
    public static final FfmpegVideoEncoder VP9 = registerVideoEncoder(new FfmpegVideoEncoderBuilder(FfmpegCodec.VP9, "libavcodec VP9 Video")
            .withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUVA420P, PixelFormat.YUV444P));
    /**
     * Audio profiles built without withSampleRates or withSampleFormats hand the builder's current
     * values to FfmpegAudioEncoder; where those are null, the first getter call loads them from
     * the native encoder.
     */
    public static final FfmpegAudioEncoder PCM_8 = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_U8, "libavcodec PCM 8"));
    public static final FfmpegAudioEncoder PCM_16LE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S16LE, "libavcodec PCM 16 le"));
    public static final FfmpegAudioEncoder PCM_16BE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S16BE, "libavcodec PCM 16 be"));
    public static final FfmpegAudioEncoder PCM_24LE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S24LE, "libavcodec PCM 24 le"));
    public static final FfmpegAudioEncoder PCM_24BE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S24BE, "libavcodec PCM 24 be"));
    public static final FfmpegAudioEncoder PCM_32LE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S32LE, "libavcodec PCM 32 le"));
    public static final FfmpegAudioEncoder PCM_32BE = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.PCM_S32BE, "libavcodec PCM 32 be"));
    /**
     * AAC precedes FAAC, so when both profiles report the same AAC codec, findAudioEncoder returns
     * AAC.
     */
    public static final FfmpegAudioEncoder AAC = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.AAC, "libavcodec AAC"));
    /**
     * FAAC is the only audio profile given explicit rates and formats, namely all of
     * AudioCodec.SAMPLE_RATES and signed 16-bit samples only, so its encoder need not query
     * libavcodec while these stay non-null.
     */
    public static final FfmpegAudioEncoder FAAC = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.LIBFAAC, "libavcodec FAAC")
            .withSampleRates(AudioCodec.SAMPLE_RATES)
            .withSampleFormats(SampleFormat.SIGNED_16_BIT));
    public static final FfmpegAudioEncoder FLAC = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.FLAC, "libavcodec FLAC"));
    public static final FfmpegAudioEncoder AC3 = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.AC3, "libavcodec AC-3"));
    public static final FfmpegAudioEncoder WMA2 = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.WMAV2, "libavcodec WMA 2 Audio"));
    public static final FfmpegAudioEncoder MP2 = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.MP2, "libavcodec MP2 Audio"));
    /**
     * MP3_LAME wraps the encode-only libmp3lame entry; the mp3 entry in FfmpegCodec cannot encode
     * and has no profile here.
     */
    public static final FfmpegAudioEncoder MP3_LAME = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.LIBMP3LAME, "libLAME MP3 Audio"));
    public static final FfmpegAudioEncoder VORBIS = registerAudioEncoder(new FfmpegAudioEncoderBuilder(FfmpegCodec.VORBIS, "libavcodec Vorbis"));

    /**
     * Unmodifiable views over the live sets; since registration happens only in static
     * initializers, their contents are fixed after class initialization.
     */
    public static Set<FfmpegAudioEncoder> getAudioEncoders() {
        return Collections.unmodifiableSet(AUDIO_ENCODERS);
    }

    public static Set<FfmpegVideoEncoder> getVideoEncoders() {
        return Collections.unmodifiableSet(VIDEO_ENCODERS);
    }

    /**
     * Returns null rather than throwing when no profile matches, because of the null default
     * passed to Iterables.find.
     */
    public static FfmpegVideoEncoder findVideoEncoder(VideoCodec type) {
        return Iterables.find(getVideoEncoders(), new VideoTypePredicate(type), null);
    }

    /**
     * Matches on each profile's getCodec() value through AudioKindPredicate, and returns null when
     * nothing matches.
     */
    public static FfmpegAudioEncoder findAudioEncoder(AudioCodec kind) {
        return Iterables.find(getAudioEncoders(), new AudioKindPredicate(kind), null);
    }

    /**
     * Uses build3, whose result is stored as an FfmpegVideoEncoder without a cast.
     */
    private static FfmpegVideoEncoder registerVideoEncoder(FfmpegVideoEncoderBuilder builder) {
        FfmpegVideoEncoder encoder = builder.build3();
        VIDEO_ENCODERS.add(encoder);
        return encoder;
    }

    /**
     * Uses build2 so the result is typed FfmpegAudioEncoder; build would return only the
     * AudioCodecProfile supertype.
     */
    private static FfmpegAudioEncoder registerAudioEncoder(FfmpegAudioEncoderBuilder builder) {
        FfmpegAudioEncoder encoder = builder.build2();
        AUDIO_ENCODERS.add(encoder);
        return encoder;
    }
}
