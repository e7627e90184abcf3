/*
 * Keeps a fixed catalogue of codec names, each paired with a Codec2 specification and flags for
 * whether it can decode and encode, and offers lookups over it. Every constant is created through
 * register, which adds it to a static insertion-ordered set; the private constructor means no
 * instance exists outside that set. getAll exposes the set read-only, findByName matches on the
 * name string, and the two specification lookups match on specification plus the relevant flag.
 * Because the set is filled by static initializers, every lookup sees the full catalogue once the
 * class has been initialized.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.Codec2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegCodec {

    /**
     * Library label that FfmpegEncoder and FfmpegEncoderBuilder pass as the second argument to
     * their AudioStream and AudioStreamBuilder supertypes.
     */
    public static final String LIBRARY_NAME = "ffmpeg libavcodec";

    /**
     * Must stay declared above the constants: static fields initialize in textual order, so moving
     * it below them would make register run against a null set and fail with a
     * NullPointerException during class initialization. LinkedHashSet iterates in declaration
     * order, and since equals and hashCode are not overridden, membership is by identity and each
     * register call adds a new entry.
     */
    private static final Set<FfmpegCodec> REGISTRY = new LinkedHashSet<>();

    /**
     * Audio codecs; the arguments are name, specification, canDecode, canEncode. Several names
     * share one specification with different flags, e.g. aac decodes and encodes while libfaac,
     * also Codec2.AAC, only encodes.
     */
    public static final FfmpegCodec AAC = register("aac", Codec2.AAC, true, true);
    public static final FfmpegCodec DCA = register("dca", Codec2.DCA, true, true);
    public static final FfmpegCodec LIBFAAC = register("libfaac", Codec2.AAC, false, true);
    public static final FfmpegCodec TRUEHD = register("truehd", Codec2.TRUE_HD, true, false);
    public static final FfmpegCodec VC1 = register("vc1", Codec2.VC1, true, false);
    public static final FfmpegCodec ALAC = register("alac", Codec2.ALAC, true, false);
    public static final FfmpegCodec LIBMP3LAME = register("libmp3lame", Codec2.MP3, false, true);
    public static final FfmpegCodec MP1 = register("mp1", Codec2.MP1, true, false);
    public static final FfmpegCodec MP2 = register("mp2", Codec2.MP2, true, true);
    /**
     * mp3 and mp3float both decode Codec2.MP3 while libmp3lame above only encodes it, so for a
     * decoder lookup on Codec2.MP3 libmp3lame fails the canDecode test and mp3 is the first
     * remaining candidate in registry order.
     */
    public static final FfmpegCodec MP3 = register("mp3", Codec2.MP3, true, false);
    public static final FfmpegCodec MP3FLOAT = register("mp3float", Codec2.MP3, true, false);
    public static final FfmpegCodec AC3 = register("ac3", Codec2.AC3, true, true);
    public static final FfmpegCodec ADPCM_IMA_QT = register("adpcm_ima_qt", Codec2.ADPCM_IMA_QT, true, true);
    public static final FfmpegCodec ADPCM_IMA_WAV = register("adpcm_ima_wav", Codec2.ADPCM_IMA_WAV, true, true);
    public static final FfmpegCodec ADPCM_MS = register("adpcm_ms", Codec2.ADPCM_MS, true, true);
    public static final FfmpegCodec FLAC = register("flac", Codec2.FLAC, true, true);
    public static final FfmpegCodec PCM_ALAW = register("pcm_alaw", Codec2.PCM_ALAW, true, true);
    public static final FfmpegCodec PCM_BLURAY = register("pcm_bluray", Codec2.PCM_BLURAY, true, false);
    public static final FfmpegCodec PCM_DVD = register("pcm_dvd", Codec2.PCM_DVD, true, false);
    public static final FfmpegCodec PCM_F32BE = register("pcm_f32be", Codec2.PCM_F32_BE, true, true);
    public static final FfmpegCodec PCM_F32LE = register("pcm_f32le", Codec2.PCM_F32_LE, true, true);
    public static final FfmpegCodec PCM_F64BE = register("pcm_f64be", Codec2.PCM_F64_BE, true, true);
    public static final FfmpegCodec PCM_F64LE = register("pcm_f64le", Codec2.PCM_F64_LE, true, true);
    public static final FfmpegCodec PCM_MULAW = register("pcm_mulaw", Codec2.PCM_MULAW, true, true);
    public static final FfmpegCodec PCM_S16BE = register("pcm_s16be", Codec2.PCM_S16_BE, true, true);
    public static final FfmpegCodec PCM_S16LE = register("pcm_s16le", Codec2.PCM_S16_LE, true, true);
    public static final FfmpegCodec PCM_S16LE_PLANAR = register("pcm_s16le_planar", Codec2.PCM_S16LE_PLANAR, true, false);
    public static final FfmpegCodec PCM_S24BE = register("pcm_s24be", Codec2.PCM_S24_BE, true, true);
    public static final FfmpegCodec PCM_S24DAUD = register("pcm_s24daud", Codec2.PCM_S24_DA, true, true);
    public static final FfmpegCodec PCM_S24LE = register("pcm_s24le", Codec2.PCM_S24_LE, true, true);
    public static final FfmpegCodec PCM_S32BE = register("pcm_s32be", Codec2.PCM_S32_BE, true, true);
    public static final FfmpegCodec PCM_S32LE = register("pcm_s32le", Codec2.PCM_S32_LE, true, true);
    public static final FfmpegCodec PCM_S8 = register("pcm_s8", Codec2.PCM_S8, true, true);
    public static final FfmpegCodec PCM_U16BE = register("pcm_u16be", Codec2.PCM_U16_BE, true, true);
    public static final FfmpegCodec PCM_U16LE = register("pcm_u16le", Codec2.PCM_U16_LE, true, true);
    public static final FfmpegCodec PCM_U24BE = register("pcm_u24be", Codec2.PCM_U24_BE, true, true);
    public static final FfmpegCodec PCM_U24LE = register("pcm_u24le", Codec2.PCM_U24_LE, true, true);
    public static final FfmpegCodec PCM_U32BE = register("pcm_u32be", Codec2.PCM_U32_BE, true, true);
    public static final FfmpegCodec PCM_U32LE = register("pcm_u32le", Codec2.PCM_U32_LE, true, true);
    public static final FfmpegCodec PCM_U8 = register("pcm_u8", Codec2.PCM_U8, true, true);
    public static final FfmpegCodec WMAV1 = register("wmav1", Codec2.WMA1, true, true);
    public static final FfmpegCodec WMAV2 = register("wmav2", Codec2.WMA2, true, true);
    public static final FfmpegCodec WMALOSSLESS = register("wmalossless", Codec2.WMA_LOSSLESS, true, false);
    public static final FfmpegCodec WMAPRO = register("wmapro", Codec2.WMA_PRO, true, false);
    public static final FfmpegCodec WMAVOICE = register("wmavoice", Codec2.WMA_VOICE, true, false);
    public static final FfmpegCodec VORBIS = register("vorbis", Codec2.VORBIS, true, true);
    /**
     * vorbis and libvorbis both decode and encode Codec2.VORBIS, so either lookup by that
     * specification has two candidates, with vorbis first in iteration order.
     */
    public static final FfmpegCodec LIBVORBIS = register("libvorbis", Codec2.VORBIS, true, true);
    public static final FfmpegCodec OPUS = register("opus", Codec2.OPUS, true, false);

    /**
     * Video, image and subtitle codecs follow; among entries with the same specification,
     * declaration order decides which one lookups reach first.
     */
    public static final FfmpegCodec ASS = register("ass", Codec2.ASS, true, true);
    public static final FfmpegCodec BMP = register("bmp", Codec2.BMP, true, true);
    public static final FfmpegCodec HQ_HQA = register("hq_hqa", Codec2.CANOPUS, true, false);
    public static final FfmpegCodec HQX = register("hqx", Codec2.HQX, true, false);
    public static final FfmpegCodec CLLC = register("cllc", Codec2.CLLC, true, false);
    public static final FfmpegCodec DPX = register("dpx", Codec2.DPX, true, true);
    public static final FfmpegCodec DVVIDEO = register("dvvideo", Codec2.DV, true, true);
    public static final FfmpegCodec FFV1 = register("ffv1", Codec2.FFV1, true, true);
    public static final FfmpegCodec FLV = register("flv", Codec2.FLV, true, true);
    public static final FfmpegCodec FRAPS = register("fraps", Codec2.FRAPS, true, false);
    public static final FfmpegCodec GIF = register("gif", Codec2.GIF, true, true);
    public static final FfmpegCodec H264 = register("h264", Codec2.H264, true, false);
    public static final FfmpegCodec HAP = register("hap", Codec2.HAP, true, false);
    public static final FfmpegCodec HEVC = register("hevc", Codec2.HEVC, true, false);
    public static final FfmpegCodec JPEG2000 = register("jpeg2000", Codec2.JPEG2000, true, true);
    /**
     * H264 has one decoder, h264, and two encoders, libopenh264 then libx264, so
     * findEncoderBySpecification(Codec2.H264) checks libopenh264 first.
     */
    public static final FfmpegCodec LIBOPENH264 = register("libopenh264", Codec2.H264, false, true);
    public static final FfmpegCodec LIBX264 = register("libx264", Codec2.H264, false, true);
    public static final FfmpegCodec MJPEG = register("mjpeg", Codec2.JPG, true, true);
    public static final FfmpegCodec MJPEGB = register("mjpegb", Codec2.MJPEGB, true, false);
    public static final FfmpegCodec MOV_TEXT = register("mov_text", Codec2.MPEG4_TIMED_TEXT, true, true);
    public static final FfmpegCodec MPEG1VIDEO = register("mpeg1video", Codec2.MPEG1, true, true);
    public static final FfmpegCodec MPEG2VIDEO = register("mpeg2video", Codec2.MPEG2, true, true);
    public static final FfmpegCodec MPEG4 = register("mpeg4", Codec2.MPEG4, true, true);
    public static final FfmpegCodec MSMPEG4V1 = register("msmpeg4v1", Codec2.MSMPEG4V1, true, true);
    public static final FfmpegCodec MSMPEG4V2 = register("msmpeg4v2", Codec2.MSMPEG4V2, true, true);
    public static final FfmpegCodec MSMPEG4 = register("msmpeg4", Codec2.MSMPEG4V3, true, true);
    public static final FfmpegCodec PGSSUB = register("pgssub", Codec2.PGS_SUB, true, false);
    public static final FfmpegCodec PNG = register("png", Codec2.PNG, true, true);
    public static final FfmpegCodec RAWVIDEO = register("rawvideo", Codec2.RAW_VIDEO, true, true);
    public static final FfmpegCodec SRT = register("srt", Codec2.SRT, true, true);
    public static final FfmpegCodec SVQ3 = register("svq3", Codec2.SVQ3, true, false);
    public static final FfmpegCodec TARGA = register("targa", Codec2.TGA, true, true);
    public static final FfmpegCodec TIFF = register("tiff", Codec2.TIFF, true, true);
    public static final FfmpegCodec WEBP = register("webp", Codec2.WEBP, true, false);
    public static final FfmpegCodec V210 = register("v210", Codec2.V210, true, true);
    public static final FfmpegCodec WMV1 = register("wmv1", Codec2.WMV1, true, true);
    public static final FfmpegCodec WMV2 = register("wmv2", Codec2.WMV2, true, true);
    public static final FfmpegCodec WMV3 = register("wmv3", Codec2.WMV3, true, false);
    public static final FfmpegCodec CFHD = register("cfhd", Codec2.CFHD, true, false);
    public static final FfmpegCodec VP8 = register("vp8", Codec2.VP8, true, false);
    public static final FfmpegCodec VP9 = register("vp9", Codec2.VP9, true, false);
    /**
     * libvpx and libvpx-vp9 decode and encode while vp8 and vp9 above only decode, so an encoder
     * lookup for Codec2.VP8 can only match libvpx.
     */
    public static final FfmpegCodec LIBVPX = register("libvpx", Codec2.VP8, true, true);
    public static final FfmpegCodec LIBVPX_VP9 = register("libvpx-vp9", Codec2.VP9, true, true);
    public static final FfmpegCodec AIC = register("aic", Codec2.AIC, true, false);
    public static final FfmpegCodec DNXHD = register("dnxhd", Codec2.DNXHD, true, true);
    public static final FfmpegCodec PRORES = register("prores", Codec2.PRORES, true, true);
    public static final FfmpegCodec QTRLE = register("qtrle", Codec2.QTRLE, true, true);

    /**
     * None of the four fields changes after construction.
     */
    private final String codecName;
    private final boolean canDecode;
    private final boolean canEncode;
    private final Codec2 specification;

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
            Codec2 specification,
            boolean canDecode,
            boolean canEncode
    ) {
        this.codecName = name;
        this.specification = specification;
        this.canDecode = canDecode;
        this.canEncode = canEncode;
    }

    /**
     * Only creation path for instances: it builds the codec and adds it to REGISTRY before
     * returning it, so each public constant is also a registry entry. Names are not checked for
     * uniqueness; a repeated name would add a second entry and give findByName two candidates.
     */
    private static FfmpegCodec register(String name, Codec2 specification, boolean canDecode, boolean canEncode) {
        FfmpegCodec codec = new FfmpegCodec(name, specification,
                canDecode, canEncode);
        REGISTRY.add(codec);
        return codec;
    }

    /**
     * Returns a read-only view rather than a copy; writes through it throw
     * UnsupportedOperationException, and because REGISTRY is only filled during class
     * initialization the view does not change afterwards.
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
    public Codec2 getSpecification() {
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
     * Compares the exact, case-sensitive name, e.g. "libx264" matches LIBX264 but "LIBX264"
     * matches nothing. A null name matches no entry, because every registered name is a non-null
     * literal and String.equals(null) is false.
     */
    public static FfmpegCodec findByName(final String name) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            // Guava's Predicate declares only apply; matches is a local helper that apply forwards
            // to, the same pattern as in the other lookups.
            public boolean matches(FfmpegCodec codec) {
                return codec.getName().equals(name);
            }

            @Override
            public boolean apply(FfmpegCodec o) {
                return matches(o);
            }

        });
    }

    public static FfmpegCodec findDecoderBySpecification(final Codec2 specification) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            // A codec counts only if it decodes, so encode-only entries such as libfaac never
            // answer a decoder lookup even when their specification equals the argument.
            public boolean matches(FfmpegCodec codec) {
                return codec.canDecode() && codec.specification.equals(specification);
            }

            @Override
            public boolean apply(FfmpegCodec o) {
                return matches(o);
            }

        });
    }

    public static FfmpegCodec findEncoderBySpecification(final Codec2 specification) {
        return IterableUtils.find(REGISTRY, new Predicate<FfmpegCodec>() {

            public boolean matches(FfmpegCodec codec) {
                // Mirror of the decoder test using canEncode; for Codec2.AAC both aac and libfaac
                // qualify, and aac is registered first.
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
