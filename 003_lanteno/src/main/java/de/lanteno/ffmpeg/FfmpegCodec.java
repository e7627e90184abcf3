package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.CodecSpecification;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fixed catalogue of libavcodec codec names, each with its specification and whether it is offered
 * for decoding and encoding. Instances exist only through register, so the registry is complete
 * once the class is initialized.
 */
public class FfmpegCodec {

    public static final String LIBRARY_NAME = "ffmpeg libavcodec";

    /**
     * This must stay above the constants. Static fields initialize in textual order, so register
     * would otherwise hit a null set. LinkedHashSet keeps declaration order, which decides which
     * codec the find methods return.
     */
    private static final Set<FfmpegCodec> REGISTRY = new LinkedHashSet<>();

    /**
     * Several entries share a specification, and the find methods return the first match. For AAC
     * encoding, "aac" wins over "libfaac". For MP3 decoding, "mp3" wins over "mp3float". Moving a
     * constant changes these results.
     */
    public static final FfmpegCodec AAC = register("aac", CodecSpecification.AAC, true, true);
    public static final FfmpegCodec DCA = register("dca", CodecSpecification.DCA, true, true);
    /**
     * Not offered for decoding, so findDecoderBySpecification(AAC) never returns it.
     */
    public static final FfmpegCodec LIBFAAC = register("libfaac", CodecSpecification.AAC, false, true);
    public static final FfmpegCodec TRUEHD = register("truehd", CodecSpecification.TRUEHD, true, false);
    public static final FfmpegCodec VC1 = register("vc1", CodecSpecification.VC1, true, false);
    public static final FfmpegCodec ALAC = register("alac", CodecSpecification.ALAC, true, false);
    /**
     * This is the only MP3 entry with encoding enabled, so findEncoderBySpecification(MP3) returns
     * it.
     */
    public static final FfmpegCodec LIBMP3LAME = register("libmp3lame", CodecSpecification.MP3, false, true);
    public static final FfmpegCodec MP1 = register("mp1", CodecSpecification.MP1, true, false);
    public static final FfmpegCodec MP2 = register("mp2", CodecSpecification.MP2, true, true);
    public static final FfmpegCodec MP3 = register("mp3", CodecSpecification.MP3, true, false);
    public static final FfmpegCodec MP3FLOAT = register("mp3float", CodecSpecification.MP3, true, false);
    public static final FfmpegCodec AC3 = register("ac3", CodecSpecification.AC3, true, true);
    public static final FfmpegCodec ADPCM_IMA_QT = register("adpcm_ima_qt", CodecSpecification.ADPCM_IMA_QT, true, true);
    public static final FfmpegCodec ADPCM_IMA_WAV = register("adpcm_ima_wav", CodecSpecification.ADPCM_IMA_WAV, true, true);
    public static final FfmpegCodec ADPCM_MS = register("adpcm_ms", CodecSpecification.ADPCM_MS, true, true);
    public static final FfmpegCodec FLAC = register("flac", CodecSpecification.FLAC, true, true);
    public static final FfmpegCodec PCM_ALAW = register("pcm_alaw", CodecSpecification.PCM_ALAW, true, true);
    public static final FfmpegCodec PCM_BLURAY = register("pcm_bluray", CodecSpecification.PCM_BLURAY, true, false);
    public static final FfmpegCodec PCM_DVD = register("pcm_dvd", CodecSpecification.PCM_DVD, true, false);
    public static final FfmpegCodec PCM_F32BE = register("pcm_f32be", CodecSpecification.PCM_F32BE, true, true);
    public static final FfmpegCodec PCM_F32LE = register("pcm_f32le", CodecSpecification.PCM_F32LE, true, true);
    public static final FfmpegCodec PCM_F64BE = register("pcm_f64be", CodecSpecification.PCM_F64BE, true, true);
    public static final FfmpegCodec PCM_F64LE = register("pcm_f64le", CodecSpecification.PCM_F64LE, true, true);
    public static final FfmpegCodec PCM_MULAW = register("pcm_mulaw", CodecSpecification.PCM_MULAW, true, true);
    public static final FfmpegCodec PCM_S16BE = register("pcm_s16be", CodecSpecification.PCM_S16BE, true, true);
    public static final FfmpegCodec PCM_S16LE = register("pcm_s16le", CodecSpecification.PCM_S16LE, true, true);
    public static final FfmpegCodec PCM_S16LE_PLANAR = register("pcm_s16le_planar", CodecSpecification.PCM_S16LE_PLANAR, true, false);
    public static final FfmpegCodec PCM_S24BE = register("pcm_s24be", CodecSpecification.PCM_S24BE, true, true);
    public static final FfmpegCodec PCM_S24DAUD = register("pcm_s24daud", CodecSpecification.PCM_S24DAUD, true, true);
    public static final FfmpegCodec PCM_S24LE = register("pcm_s24le", CodecSpecification.PCM_S24LE, true, true);
    public static final FfmpegCodec PCM_S32BE = register("pcm_s32be", CodecSpecification.PCM_S32BE, true, true);
    public static final FfmpegCodec PCM_S32LE = register("pcm_s32le", CodecSpecification.PCM_S32LE, true, true);
    public static final FfmpegCodec PCM_S8 = register("pcm_s8", CodecSpecification.PCM_S8, true, true);
    public static final FfmpegCodec PCM_U16BE = register("pcm_u16be", CodecSpecification.PCM_U16BE, true, true);
    public static final FfmpegCodec PCM_U16LE = register("pcm_u16le", CodecSpecification.PCM_U16LE, true, true);
    public static final FfmpegCodec PCM_U24BE = register("pcm_u24be", CodecSpecification.PCM_U24BE, true, true);
    public static final FfmpegCodec PCM_U24LE = register("pcm_u24le", CodecSpecification.PCM_U24LE, true, true);
    public static final FfmpegCodec PCM_U32BE = register("pcm_u32be", CodecSpecification.PCM_U32BE, true, true);
    public static final FfmpegCodec PCM_U32LE = register("pcm_u32le", CodecSpecification.PCM_U32LE, true, true);
    public static final FfmpegCodec PCM_U8 = register("pcm_u8", CodecSpecification.PCM_U8, true, true);
    public static final FfmpegCodec WMAV1 = register("wmav1", CodecSpecification.WMAV1, true, true);
    public static final FfmpegCodec WMAV2 = register("wmav2", CodecSpecification.WMAV2, true, true);
    public static final FfmpegCodec WMALOSSLESS = register("wmalossless", CodecSpecification.WMALOSSLESS, true, false);
    public static final FfmpegCodec WMAPRO = register("wmapro", CodecSpecification.WMAPRO, true, false);
    public static final FfmpegCodec WMAVOICE = register("wmavoice", CodecSpecification.WMAVOICE, true, false);
    public static final FfmpegCodec VORBIS = register("vorbis", CodecSpecification.VORBIS, true, true);
    public static final FfmpegCodec LIBVORBIS = register("libvorbis", CodecSpecification.VORBIS, true, true);
    public static final FfmpegCodec OPUS = register("opus", CodecSpecification.OPUS, true, false);

    public static final FfmpegCodec ASS = register("ass", CodecSpecification.ASS, true, true);
    public static final FfmpegCodec BMP = register("bmp", CodecSpecification.BMP, true, true);
    public static final FfmpegCodec HQ_HQA = register("hq_hqa", CodecSpecification.HQ_HQA, true, false);
    public static final FfmpegCodec HQX = register("hqx", CodecSpecification.HQX, true, false);
    public static final FfmpegCodec CLLC = register("cllc", CodecSpecification.CLLC, true, false);
    public static final FfmpegCodec DPX = register("dpx", CodecSpecification.DPX, true, true);
    public static final FfmpegCodec DVVIDEO = register("dvvideo", CodecSpecification.DVVIDEO, true, true);
    public static final FfmpegCodec FFV1 = register("ffv1", CodecSpecification.FFV1, true, true);
    public static final FfmpegCodec FLV = register("flv", CodecSpecification.FLV, true, true);
    public static final FfmpegCodec FRAPS = register("fraps", CodecSpecification.FRAPS, true, false);
    public static final FfmpegCodec GIF = register("gif", CodecSpecification.GIF, true, true);
    public static final FfmpegCodec H264 = register("h264", CodecSpecification.H264, true, false);
    public static final FfmpegCodec HAP = register("hap", CodecSpecification.HAP, true, false);
    public static final FfmpegCodec HEVC = register("hevc", CodecSpecification.HEVC, true, false);
    public static final FfmpegCodec JPEG2000 = register("jpeg2000", CodecSpecification.JPEG2000, true, true);
    /**
     * For H264 encoding, "h264" is skipped as decode-only and this entry precedes "libx264", so
     * this one is returned.
     */
    public static final FfmpegCodec LIBOPENH264 = register("libopenh264", CodecSpecification.H264, false, true);
    public static final FfmpegCodec LIBX264 = register("libx264", CodecSpecification.H264, false, true);
    public static final FfmpegCodec MJPEG = register("mjpeg", CodecSpecification.MJPEG, true, true);
    public static final FfmpegCodec MJPEGB = register("mjpegb", CodecSpecification.MJPEGB, true, false);
    public static final FfmpegCodec MOV_TEXT = register("mov_text", CodecSpecification.MOV_TEXT, true, true);
    public static final FfmpegCodec MPEG1VIDEO = register("mpeg1video", CodecSpecification.MPEG1VIDEO, true, true);
    public static final FfmpegCodec MPEG2VIDEO = register("mpeg2video", CodecSpecification.MPEG2VIDEO, true, true);
    public static final FfmpegCodec MPEG4 = register("mpeg4", CodecSpecification.MPEG4, true, true);
    public static final FfmpegCodec MSMPEG4V1 = register("msmpeg4v1", CodecSpecification.MSMPEG4V1, true, true);
    public static final FfmpegCodec MSMPEG4V2 = register("msmpeg4v2", CodecSpecification.MSMPEG4V2, true, true);
    public static final FfmpegCodec MSMPEG4 = register("msmpeg4", CodecSpecification.MSMPEG4, true, true);
    public static final FfmpegCodec PGSSUB = register("pgssub", CodecSpecification.PGSSUB, true, false);
    public static final FfmpegCodec PNG = register("png", CodecSpecification.PNG, true, true);
    public static final FfmpegCodec RAWVIDEO = register("rawvideo", CodecSpecification.RAWVIDEO, true, true);
    public static final FfmpegCodec SRT = register("srt", CodecSpecification.SRT, true, true);
    public static final FfmpegCodec SVQ3 = register("svq3", CodecSpecification.SVQ3, true, false);
    public static final FfmpegCodec TARGA = register("targa", CodecSpecification.TARGA, true, true);
    public static final FfmpegCodec TIFF = register("tiff", CodecSpecification.TIFF, true, true);
    public static final FfmpegCodec V210 = register("v210", CodecSpecification.V210, true, true);
    public static final FfmpegCodec WMV1 = register("wmv1", CodecSpecification.WMV1, true, true);
    public static final FfmpegCodec WMV2 = register("wmv2", CodecSpecification.WMV2, true, true);
    public static final FfmpegCodec WMV3 = register("wmv3", CodecSpecification.WMV3, true, false);
    public static final FfmpegCodec CFHD = register("cfhd", CodecSpecification.CFHD, true, false);
    public static final FfmpegCodec VP8 = register("vp8", CodecSpecification.VP8, true, false);
    public static final FfmpegCodec VP9 = register("vp9", CodecSpecification.VP9, true, false);
    /**
     * VP8 encoding resolves here because "vp8" is decode-only. VP9 encoding likewise resolves to
     * "libvpx-vp9".
     */
    public static final FfmpegCodec LIBVPX = register("libvpx", CodecSpecification.VP8, true, true);
    public static final FfmpegCodec LIBVPX_VP9 = register("libvpx-vp9", CodecSpecification.VP9, true, true);
    public static final FfmpegCodec AIC = register("aic", CodecSpecification.AIC, true, false);
    public static final FfmpegCodec DNXHD = register("dnxhd", CodecSpecification.DNXHD, true, true);
    public static final FfmpegCodec QTRLE = register("qtrle", CodecSpecification.QTRLE, true, true);

    /**
     * The name doubles as the libavcodec lookup key in FfmpegEncoder, so encoder entries must use
     * libavcodec's encoder names.
     */
    private final String codecName;
    /**
     * These flags are fixed here. Nothing asks the native library.
     */
    private final boolean canDecode;
    private final boolean canEncode;
    private final CodecSpecification specification;

    /**
     * Create a new codec instance.
     *
     * @param name
     *            the codec name
     * @param specification
     *            the corresponding specification
     * @param canDecode
     *            whether the codec is supported for decoding
     * @param canEncode
     *            whether the codec is supported for encoding
     */
    private FfmpegCodec(
            String name,
            CodecSpecification specification,
            boolean canDecode,
            boolean canEncode
    ) {
        this.codecName = name;
        this.specification = specification;
        this.canDecode = canDecode;
        this.canEncode = canEncode;
    }

    /**
     * equals is not overridden, so every call adds a distinct entry even for a repeated name.
     * findByName then returns the first one.
     */
    private static FfmpegCodec register(String name, CodecSpecification specification, boolean canDecode, boolean canEncode) {
        FfmpegCodec codec = new FfmpegCodec(name, specification,
                canDecode, canEncode);
        REGISTRY.add(codec);
        return codec;
    }

    /**
     * Read-only view. The set changes only during class initialization.
     */
    public static Set<FfmpegCodec> getAll() {
        return Collections.unmodifiableSet(REGISTRY);
    }

    /**
     * @return the codecName
     */
    public String getName() {
        return codecName;
    }

    /**
     * @return the specification
     */
    public CodecSpecification getSpecification() {
        return specification;
    }

    /**
     * @return the canEncode
     */
    public boolean canEncode() {
        return canEncode;
    }

    /**
     * @return the canDecode
     */
    public boolean canDecode() {
        return canDecode;
    }

    /**
     * Exact, case-sensitive match on the libavcodec name. For example, "MP3" does not find "mp3".
     */
    public static FfmpegCodec findByName(final String name) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            // Helper for apply, which Guava's Predicate requires.
            public boolean matches(FfmpegCodec codec) {
                return codec.getName().equals(name);
            }

            @Override
            public boolean apply(FfmpegCodec o) {
                return matches(o);
            }

        });
    }

    /**
     * A match requires canDecode. A codec with the right specification but decoding off is
     * skipped.
     */
    public static FfmpegCodec findDecoderBySpecification(final CodecSpecification specification) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            public boolean matches(FfmpegCodec codec) {
                return codec.canDecode() && codec.specification.equals(specification);
            }

            @Override
            public boolean apply(FfmpegCodec o) {
                return matches(o);
            }

        });
    }

    /**
     * Same first-match rule, with canEncode. For example, VORBIS yields "vorbis" before
     * "libvorbis".
     */
    public static FfmpegCodec findEncoderBySpecification(final CodecSpecification specification) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            public boolean matches(FfmpegCodec codec) {
                return codec.canEncode() && codec.specification.equals(specification);
            }

            @Override
            public boolean apply(FfmpegCodec o) {
                return matches(o);
            }

        });
    }

    @Override
    public String toString() {
        return "AVCodec [name=" + codecName + ", specification=" + specification + ", canDecode=" + canDecode
                + ", canEncode=" + canEncode + "]";
    }

}
