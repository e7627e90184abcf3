/*
 * A fixed catalogue of libavcodec codecs, each pairing the native codec name with the Codec
 * specification it implements and flags for whether it decodes and encodes. Every constant is
 * built by create, which appends it to a static LinkedHashSet, so the registry iterates in
 * declaration order. The lookup methods search that registry through IterableUtils.find with the
 * package's name, decoder and encoder predicates; because several entries share one specification,
 * declaration order decides which of them a search meets first. The constructor and create are
 * private, so getAll lists exactly the constants declared here.
 */
package de.lanteno.ffmpeg;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.codec.Codec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>Known libavcodec codecs with the codec specification they implement and whether they can decode and encode.
 */
public class FfmpegCodec {

    /**
     * Vendor string that FfmpegAudioEncoder and its builder pass to the audio profile base class.
     */
    public static final String VENDOR = "ffmpeg libavcodec";

    /**
     * Must be declared before the constants: static initializers run in text order, and create
     * would otherwise add to a null set and throw NullPointerException during class
     * initialization.
     */
    private static final Set<FfmpegCodec> REGISTRY = new LinkedHashSet<>();

    /**
     * AAC is declared before LIBFAAC, so of the two AAC entries that can encode, the native aac
     * encoder comes first in iteration.
     */
    public static final FfmpegCodec AAC = create("aac", Codec.AAC, true, true);
    public static final FfmpegCodec DCA = create("dca", Codec.DCA, true, true);
    public static final FfmpegCodec TRUEHD = create("truehd", Codec.TRUEHD, true, false);
    public static final FfmpegCodec VC1 = create("vc1", Codec.VC1, true, false);
    /**
     * Encode-only, so a decoder search for Codec.AAC can match only the aac entry.
     */
    public static final FfmpegCodec LIBFAAC = create("libfaac", Codec.AAC, false, true);
    public static final FfmpegCodec MP1 = create("mp1", Codec.MP1, true, false);
    public static final FfmpegCodec MP2 = create("mp2", Codec.MP2, true, true);
    /**
     * MP3 only decodes while LIBMP3LAME only encodes, so findDecoder(Codec.MP3) and
     * findEncoder(Codec.MP3) reach different entries.
     */
    public static final FfmpegCodec MP3 = create("mp3", Codec.MP3, true, false);
    public static final FfmpegCodec ALAC = create("alac", Codec.ALAC, true, false);
    public static final FfmpegCodec LIBMP3LAME = create("libmp3lame", Codec.MP3, false, true);
    public static final FfmpegCodec VORBIS = create("vorbis", Codec.VORBIS, true, true);
    public static final FfmpegCodec OPUS = create("opus", Codec.OPUS, true, false);
    public static final FfmpegCodec PCM_F32BE = create("pcm_f32be", Codec.PCM_F32_BE, true, true);
    public static final FfmpegCodec PCM_F32LE = create("pcm_f32le", Codec.PCM_F32_LE, true, true);
    public static final FfmpegCodec PCM_F64BE = create("pcm_f64be", Codec.PCM_F64_BE, true, true);
    public static final FfmpegCodec PCM_F64LE = create("pcm_f64le", Codec.PCM_F64_LE, true, true);
    public static final FfmpegCodec PCM_MULAW = create("pcm_mulaw", Codec.PCM_MULAW, true, true);
    public static final FfmpegCodec PCM_ALAW = create("pcm_alaw", Codec.PCM_ALAW, true, true);
    public static final FfmpegCodec PCM_S16BE = create("pcm_s16be", Codec.PCM_S16_BE, true, true);
    public static final FfmpegCodec PCM_S16LE = create("pcm_s16le", Codec.PCM_S16_LE, true, true);
    public static final FfmpegCodec PCM_S16LE_PLANAR = create("pcm_s16le_planar", Codec.PCM_S16LE_PLANAR, true, false);
    public static final FfmpegCodec PCM_S24BE = create("pcm_s24be", Codec.PCM_S24_BE, true, true);
    public static final FfmpegCodec PCM_S24DAUD = create("pcm_s24daud", Codec.PCM_S24_DA, true, true);
    public static final FfmpegCodec PCM_S24LE = create("pcm_s24le", Codec.PCM_S24_LE, true, true);
    public static final FfmpegCodec PCM_S32BE = create("pcm_s32be", Codec.PCM_S32_BE, true, true);
    public static final FfmpegCodec PCM_S32LE = create("pcm_s32le", Codec.PCM_S32_LE, true, true);
    public static final FfmpegCodec PCM_S8 = create("pcm_s8", Codec.PCM_S8, true, true);
    public static final FfmpegCodec PCM_U16BE = create("pcm_u16be", Codec.PCM_U16_BE, true, true);
    public static final FfmpegCodec PCM_U16LE = create("pcm_u16le", Codec.PCM_U16_LE, true, true);
    public static final FfmpegCodec PCM_U24BE = create("pcm_u24be", Codec.PCM_U24_BE, true, true);
    public static final FfmpegCodec PCM_U24LE = create("pcm_u24le", Codec.PCM_U24_LE, true, true);
    public static final FfmpegCodec PCM_U32BE = create("pcm_u32be", Codec.PCM_U32_BE, true, true);
    public static final FfmpegCodec PCM_U32LE = create("pcm_u32le", Codec.PCM_U32_LE, true, true);
    public static final FfmpegCodec PCM_BLURAY = create("pcm_bluray", Codec.PCM_BLURAY, true, false);
    public static final FfmpegCodec PCM_U8 = create("pcm_u8", Codec.PCM_U8, true, true);
    public static final FfmpegCodec AC3 = create("ac3", Codec.AC3, true, true);
    public static final FfmpegCodec FLAC = create("flac", Codec.FLAC, true, true);
    public static final FfmpegCodec ADPCM_IMA_WAV = create("adpcm_ima_wav", Codec.ADPCM_IMA_WAV, true, true);
    public static final FfmpegCodec ADPCM_IMA_QT = create("adpcm_ima_qt", Codec.ADPCM_IMA_QT, true, true);
    public static final FfmpegCodec ADPCM_MS = create("adpcm_ms", Codec.ADPCM_MS, true, true);
    public static final FfmpegCodec WMAV1 = create("wmav1", Codec.WMA1, true, true);
    public static final FfmpegCodec WMAV2 = create("wmav2", Codec.WMA2, true, true);
    public static final FfmpegCodec WMAPRO = create("wmapro", Codec.WMA_PRO, true, false);
    public static final FfmpegCodec WMALOSSLESS = create("wmalossless", Codec.WMA_LOSSLESS, true, false);
    public static final FfmpegCodec WMAVOICE = create("wmavoice", Codec.WMA_VOICE, true, false);
    public static final FfmpegCodec MJPEG = create("mjpeg", Codec.JPG, true, true);
    public static final FfmpegCodec JPEG2000 = create("jpeg2000", Codec.JPEG2000, true, true);
    public static final FfmpegCodec BMP = create("bmp", Codec.BMP, true, true);
    public static final FfmpegCodec TARGA = create("targa", Codec.TGA, true, true);
    public static final FfmpegCodec PNG = create("png", Codec.PNG, true, true);
    public static final FfmpegCodec GIF = create("gif", Codec.GIF, true, true);
    public static final FfmpegCodec TIFF = create("tiff", Codec.TIFF, true, true);
    public static final FfmpegCodec DPX = create("dpx", Codec.DPX, true, true);
    public static final FfmpegCodec MPEG1VIDEO = create("mpeg1video", Codec.MPEG1, true, true);
    public static final FfmpegCodec MPEG2VIDEO = create("mpeg2video", Codec.MPEG2, true, true);
    public static final FfmpegCodec DVVIDEO = create("dvvideo", Codec.DV, true, true);
    public static final FfmpegCodec MPEG4 = create("mpeg4", Codec.MPEG4, true, true);
    /**
     * The three msmpeg4 variants share Codec.MPEG4 with mpeg4, which precedes them and both
     * decodes and encodes, so specification searches meet mpeg4 first.
     */
    public static final FfmpegCodec MSMPEG4 = create("msmpeg4", Codec.MPEG4, true, true);
    public static final FfmpegCodec MSMPEG4V1 = create("msmpeg4v1", Codec.MPEG4, true, true);
    public static final FfmpegCodec MSMPEG4V2 = create("msmpeg4v2", Codec.MPEG4, true, true);
    /**
     * LIBX264 and LIBOPENH264 only encode and H264 only decodes; a decoder search for Codec.H264
     * skips both libraries and reaches the h264 entry.
     */
    public static final FfmpegCodec LIBX264 = create("libx264", Codec.H264, false, true);
    public static final FfmpegCodec LIBOPENH264 = create("libopenh264", Codec.H264, false, true);
    public static final FfmpegCodec H264 = create("h264", Codec.H264, true, false);
    public static final FfmpegCodec HEVC = create("hevc", Codec.HEVC, true, false);
    public static final FfmpegCodec WMV1 = create("wmv1", Codec.WMV1, true, true);
    public static final FfmpegCodec WMV2 = create("wmv2", Codec.WMV2, true, true);
    public static final FfmpegCodec WMV3 = create("wmv3", Codec.WMV3, true, false);
    public static final FfmpegCodec FLV = create("flv", Codec.FLV, true, true);
    public static final FfmpegCodec RAWVIDEO = create("rawvideo", Codec.RAW_VIDEO, true, true);
    public static final FfmpegCodec FFV1 = create("ffv1", Codec.FFV1, true, true);
    public static final FfmpegCodec V210 = create("v210", Codec.V210, true, true);
    public static final FfmpegCodec SVQ3 = create("svq3", Codec.SVQ3, true, false);
    public static final FfmpegCodec PGSSUB = create("pgssub", Codec.PGS_SUB, true, false);
    public static final FfmpegCodec MOV_TEXT = create("mov_text", Codec.MPEG4_TIMED_TEXT, true, true);
    public static final FfmpegCodec ASS = create("ass", Codec.ASS, true, true);
    public static final FfmpegCodec SRT = create("srt", Codec.SRT, true, true);
    /**
     * Four entries share Codec.PRORES: prores decodes and encodes, prores_aw and prores_ks only
     * encode, prores_lgpl only decodes; prores comes first in both directions.
     */
    public static final FfmpegCodec PRORES = create("prores", Codec.PRORES, true, true);
    public static final FfmpegCodec PRORES_AW = create("prores_aw", Codec.PRORES, false, true);
    public static final FfmpegCodec PRORES_LGPL = create("prores_lgpl", Codec.PRORES, true, false);
    public static final FfmpegCodec PRORES_KS = create("prores_ks", Codec.PRORES, false, true);
    public static final FfmpegCodec VP8 = create("vp8", Codec.VP8, true, true);
    public static final FfmpegCodec VP9 = create("vp9", Codec.VP9, true, true);
    public static final FfmpegCodec DNXHD = create("dnxhd", Codec.DNXHD, true, true);
    public static final FfmpegCodec QTRLE = create("qtrle", Codec.QTRLE, true, true);

    private final String name;
    private final boolean canDecode;
    private final boolean canEncode;
    /**
     * Package-private so the specification predicates read it directly instead of through
     * getSpecification.
     */
    final Codec specification;

    private FfmpegCodec(String name, Codec specification, boolean canDecode, boolean canEncode) {
        this.name = name;
        this.specification = specification;
        this.canDecode = canDecode;
        this.canEncode = canEncode;
    }

    /**
     * FfmpegCodec does not override equals or hashCode, so the set keeps each instance by identity
     * and two entries with equal names would both stay.
     */
    private static FfmpegCodec create(String name, Codec specification, boolean canDecode, boolean canEncode) {
        FfmpegCodec codec = new FfmpegCodec(name, specification, canDecode, canEncode);
        REGISTRY.add(codec);
        return codec;
    }

    /**
     * Read-only view backed by the live registry rather than a copy; it is filled only by create
     * during class initialization.
     */
    public static Set<FfmpegCodec> getAll() {
        return Collections.unmodifiableSet(REGISTRY);
    }

    public String getName() {
        return name;
    }

    public Codec getSpecification() {
        return specification;
    }

    public boolean canEncode() {
        return canEncode;
    }

    public boolean canDecode() {
        return canDecode;
    }

    /**
     * Matches names exactly and case-sensitively, so "libmp3lame" finds LIBMP3LAME while
     * "LibMP3Lame" does not.
     */
    public static FfmpegCodec findByName(String name) {
        return IterableUtils.find(REGISTRY, new CodecNamePredicate(name));
    }

    /**
     * Only entries with canDecode set qualify; for Codec.MP3 that is the mp3 entry, never
     * LIBMP3LAME.
     */
    public static FfmpegCodec findDecoder(Codec specification) {
        return IterableUtils.find(REGISTRY, new DecoderSpecificationPredicate(specification));
    }

    /**
     * Only entries with canEncode set qualify; for Codec.H264 the registry meets LIBX264 before
     * LIBOPENH264, and H264 itself is skipped.
     */
    public static FfmpegCodec findEncoder(Codec specification) {
        return IterableUtils.find(REGISTRY, new EncoderSpecificationPredicate(specification));
    }

    @Override
    public String toString() {
        // Produces text such as AVCodec [name=flac, specification=..., canDecode=true,
        // canEncode=true], with the specification rendered by Codec's own toString.
        return "AVCodec [name=" + name + ", specification=" + specification + ", canDecode=" + canDecode
                + ", canEncode=" + canEncode + "]";
    }
}
