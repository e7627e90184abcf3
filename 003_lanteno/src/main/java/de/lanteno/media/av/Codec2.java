/*
 * Keeps one global set of named codec descriptors and exposes fixed audio, video, subtitle and
 * data codecs as static constants. Every Codec2 constructor call adds the new instance to the
 * static registry, so building each constant during class initialization is what fills it. Lookups
 * therefore see the constants only once this class has been initialized. findByName and getByName
 * search that registry by exact name, getAll returns a sorted copy of it, and getVideoCodecs and
 * getAudioCodecs narrow that copy by runtime class. Name, description and lossless flag are fixed
 * at construction and only read afterwards.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.EmptyChecks;
import de.lanteno.collect.IterableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base of every registered codec; it holds only the common name, description and lossless
 * flag, while validation and registration happen in its constructor.
 */
public abstract class Codec2 {

    /**
     * Display and lookup key; findByName compares it exactly and case-sensitively, and toString
     * returns it.
     */
    private final String name;
    private final String description;
    /**
     * Reported by getLossless; being final, it cannot change after construction.
     */
    private final boolean lossless;

    /**
     * Must stay declared above the codec constants. Static initializers run in textual order and
     * each constant's construction calls registry.add, so if this field were initialized later it
     * would still be null at that point and class initialization would fail with a
     * NullPointerException. The LinkedHashSet keeps insertion order, so constants appear in
     * declaration order, followed by any codec constructed later. The set is private and nothing
     * in this class removes entries.
     */
    private static Set<Codec2> registry = new LinkedHashSet<>();

    //-- audio

    public static final AudioCodec AAC = new AudioCodecBuilder("AAC", "Advanced Audio Coding").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    /**
     * The entries from AAC down to OPUS all share AudioCodec.SUPPORTED_SAMPLE_RATES and set
     * neither a bit depth nor the lossless flag.
     */
    public static final AudioCodec DCA = new AudioCodecBuilder("DCA", "DTS Coherent Acoustics").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec TRUEHD = new AudioCodecBuilder("TrueHD", "Dolby TrueHD").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec AC3 = new AudioCodecBuilder("AC-3", "ATSC A/52A (AC-3)").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec ADPCM_IMA_QT = new AudioCodecBuilder("ADPCM IMA QT", "ADPCM IMA Quicktime").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    /**
     * Lookup keys are the first builder argument verbatim, so this entry is found only as
     * "ADPCM_IMA_WAV" with underscores, while the entry above needs "ADPCM IMA QT" with spaces.
     */
    public static final AudioCodec ADPCM_IMA_WAV = new AudioCodecBuilder("ADPCM_IMA_WAV", "ADPCM_IMA_WAV").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec ADPCM_MS = new AudioCodecBuilder("ADPCM MS", "Microsoft ADPCM").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec ALAC = new AudioCodecBuilder("ALAC", "Apple Lossless Audio Codec").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec FLAC = new AudioCodecBuilder("FLAC", "Free Lossless Audio Codec").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec MP1 = new AudioCodecBuilder("MP1", "MPEG audio layer 1").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec MP2 = new AudioCodecBuilder("MP2", "MPEG audio layer 2").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec MP3 = new AudioCodecBuilder("MP3", "MPEG audio layer 3").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec OPUS = new AudioCodecBuilder("OPUS", "Opus").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();

    /**
     * From here to PCM_U8 each entry sets an explicit bits-per-sample value and setLossless(true).
     * Where the name carries a width, the value matches it; for example, PCM_S24_LE gets 24 and
     * PCM_F64_BE gets 64.
     */
    public static final AudioCodec PCM_ALAW = new AudioCodecBuilder("PCM alaw", "PCM alaw").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(8).setLossless(true).build();
    public static final AudioCodec PCM_BLURAY = new AudioCodecBuilder("PCM Bluray", "PCM Bluray").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_DVD = new AudioCodecBuilder("PCM DVD", "PCM DVD").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_F32_BE = new AudioCodecBuilder("PCM F 32 BE", "PCM 32-bit floating point big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_F32_LE = new AudioCodecBuilder("PCM F 32 LE", "PCM 32-bit floating point little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_F64_BE = new AudioCodecBuilder("PCM F 64 BE", "PCM 64-bit floating point big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(64).setLossless(true).build();
    public static final AudioCodec PCM_F64_LE = new AudioCodecBuilder("PCM F 64 LE", "PCM 64-bit floating point little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(64).setLossless(true).build();
    public static final AudioCodec PCM_MULAW = new AudioCodecBuilder("PCM mulaw", "PCM mu-law").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_S16_BE = new AudioCodecBuilder("PCM S 16 BE", "PCM signed 16-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_S16_LE = new AudioCodecBuilder("PCM S 16 LE", "PCM signed 16-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_S16LE_PLANAR = new AudioCodecBuilder("PCM s16le_planar", "PCM 16-bit little-endian planar").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_S24_BE = new AudioCodecBuilder("PCM S 24 BE", "PCM signed 24-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec PCM_S24_DA = new AudioCodecBuilder("PCM S 24 DA", "PCM D-Cinema audio signed 24-bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec PCM_S24_LE = new AudioCodecBuilder("PCM S 24 LE", "PCM signed 24-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec PCM_S32_BE = new AudioCodecBuilder("PCM S 32 BE", "PCM signed 32-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_S32_LE = new AudioCodecBuilder("PCM S 32 LE", "PCM signed 32-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_S8 = new AudioCodecBuilder("PCM S 8", "PCM signed 8-bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(8).setLossless(true).build();
    public static final AudioCodec PCM_U16_BE = new AudioCodecBuilder("PCM U 16 BE", "PCM unsigned 16-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_U16_LE = new AudioCodecBuilder("PCM U 16 LE", "PCM unsigned 16-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec PCM_U24_BE = new AudioCodecBuilder("PCM U 24 BE", "PCM unsigned 24-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec PCM_U24_LE = new AudioCodecBuilder("PCM U 24 LE", "PCM unsigned 24-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec PCM_U32_BE = new AudioCodecBuilder("PCM U 32 BE", "PCM unsigned 32-bit big-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_U32_LE = new AudioCodecBuilder("PCM U 32 LE", "PCM unsigned 32-bit little-endian").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();
    public static final AudioCodec PCM_U8 = new AudioCodecBuilder("PCM U 8", "PCM unsigned 8-bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(8).setLossless(true).build();

    public static final AudioCodec VORBIS = new AudioCodecBuilder("VORBIS", "Vorbis").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();

    public static final AudioCodec WMA1 = new AudioCodecBuilder("WMA1", "Windows Media Audio V1").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec WMA2 = new AudioCodecBuilder("WMA2", "Windows Media Audio V2").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    /**
     * Unlike the other audio entries, this one is given an explicit list of eight sample rates,
     * from 8000 to 96000, instead of the shared supported set.
     */
    public static final AudioCodec WMA_LOSSLESS = new AudioCodecBuilder("WMA Lossless", "Windows Media Audio Lossless").setSampleRates(8000, 11025, 22050, 32000, 44100, 48000, 88200, 96000).build();
    public static final AudioCodec WMA_PRO = new AudioCodecBuilder("WMA Pro", "Windows Media Audio Professional").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();
    public static final AudioCodec WMA_VOICE = new AudioCodecBuilder("WMA Voice", "Windows Media Audio Voice").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).build();

    /**
     * The raw audio entries follow the PCM pattern: an explicit width of 8, 16, 24 or 32 bits and
     * the lossless flag set.
     */
    public static final AudioCodec RAW_AUDIO_8 = new AudioCodecBuilder("Raw Audio 8", "Raw Audio 8bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(8).setLossless(true).build();
    public static final AudioCodec RAW_AUDIO_16 = new AudioCodecBuilder("Raw Audio 16", "Raw Audio 16bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(16).setLossless(true).build();
    public static final AudioCodec RAW_AUDIO_24 = new AudioCodecBuilder("Raw Audio 24", "Raw Audio 24bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(24).setLossless(true).build();
    public static final AudioCodec RAW_AUDIO_32 = new AudioCodecBuilder("Raw Audio 32", "Raw Audio 32bit").setSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).setBitsPerSample(32).setLossless(true).build();


    //-- video

    public static final VideoCodec HQX = new VideoCodecBuilder("HQX", "Grass Valley HQX").build();
    public static final VideoCodec HQ = new VideoCodecBuilder("HQ", "Grass Valley HQ").build();
    /**
     * Only CLLC, DNXHD, FFV1, PRORES and PRORES_RAW add pixel formats here; every other video
     * constant is built without an addPixelFormats call.
     */
    public static final VideoCodec CLLC = new VideoCodecBuilder("CLLC", "Grass Valley Lossless").addPixelFormats(PixelFormat.YUV422P, PixelFormat.RGB24, PixelFormat.ARGB).build();
    public static final VideoCodec DIRAC = new VideoCodecBuilder("Dirac", "Dirac Video").build();
    public static final VideoCodec DNXHD = new VideoCodecBuilder("DNxHD", "Avid DNxHD").setInterlaced(true).addPixelFormats(PixelFormat.YUV422P, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE).build();
    public static final VideoCodec DPX = new VideoCodecBuilder("DPX", "DPX").setInterlaced(true).build();
    public static final VideoCodec DV = new VideoCodecBuilder("DV", "DV video").setInterlaced(true).build();
    public static final VideoCodec FFV1 = new VideoCodecBuilder("FFV1", "FFV1").setInterlaced(true).addPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUV420P16LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.BGRA).build();
    public static final VideoCodec FLV = new VideoCodecBuilder("FLV", "Flash Video").build();
    public static final VideoCodec FRAPS = new VideoCodecBuilder("FRAPS", "Fraps video").build();
    /**
     * H264, HEVC, MPEG2, MPEG4, the three MSMPEG4 versions and WMV3 are the video entries that
     * call setIntraOnly(true).
     */
    public static final VideoCodec H264 = new VideoCodecBuilder("H.264", "H.264 / MPEG-4 AVC").setIntraOnly(true).build();
    public static final VideoCodec HAP = new VideoCodecBuilder("HAP", "Vidvox Hap").build();
    public static final VideoCodec HEVC = new VideoCodecBuilder("HEVC", "HEVC").setIntraOnly(true).build();
    public static final VideoCodec JPEG2000 = new VideoCodecBuilder("JPEG 2000", "JPEG 2000").setInterlaced(true).build();
    public static final VideoCodec MJPEGB = new VideoCodecBuilder("MJPEGB", "Apple MJPEG-B").setInterlaced(true).build();
    public static final VideoCodec MPEG1 = new VideoCodecBuilder("MPEG-1", "MPEG-1 video").build();
    public static final VideoCodec MPEG2 = new VideoCodecBuilder("MPEG-2", "MPEG-2 video").setIntraOnly(true).build();
    public static final VideoCodec MPEG4 = new VideoCodecBuilder("MPEG-4", "MPEG-4 part 2").setIntraOnly(true).build();
    public static final VideoCodec MSMPEG4V1 = new VideoCodecBuilder("MSMPEG-4V1", "Microsoft MPEG-4 version 1").setIntraOnly(true).build();
    public static final VideoCodec MSMPEG4V2 = new VideoCodecBuilder("MSMPEG-4V2", "Microsoft MPEG-4 version 2").setIntraOnly(true).build();
    public static final VideoCodec MSMPEG4V3 = new VideoCodecBuilder("MSMPEG-4V3", "Microsoft MPEG-4 version 3").setIntraOnly(true).build();
    public static final VideoCodec PRORES = new VideoCodecBuilder("ProRes", "Apple ProRes").setInterlaced(true).addPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P16LE).build();
    public static final VideoCodec PRORES_RAW = new VideoCodecBuilder("ProRes RAW", "Apple ProRes RAW").setInterlaced(true).addPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P16LE).build();
    /**
     * RAW_VIDEO and V210 are the only constants in this class built with withEnabled(true); all
     * others leave the enabled state to the builder's default.
     */
    public static final VideoCodec RAW_VIDEO = new VideoCodecBuilder("Raw Video", "Raw Video").withEnabled(true).setInterlaced(true).build();
    public static final VideoCodec SVQ3 = new VideoCodecBuilder("SVQ3 Video", "Sorenson Video 3").build();
    public static final VideoCodec V210 = new VideoCodecBuilder("V210", "V210 Uncompressed Video").withEnabled(true).setInterlaced(true).build();
    public static final VideoCodec VC1 = new VideoCodecBuilder("VC1", "SMPTE 421M").build();
    public static final VideoCodec VP6 = new VideoCodecBuilder("VP6", "VP6 Video").build();
    public static final VideoCodec VP8 = new VideoCodecBuilder("VP8", "VP8 Video").build();
    public static final VideoCodec VP9 = new VideoCodecBuilder("VP9", "VP9 Video").build();
    public static final VideoCodec WMV1 = new VideoCodecBuilder("WMV1", "Windows Media Video 7").build();
    public static final VideoCodec WMV2 = new VideoCodecBuilder("WMV2", "Windows Media Video 8").build();
    public static final VideoCodec WMV3 = new VideoCodecBuilder("WMV3", "Windows Media Video 9").setIntraOnly(true).build();

    /**
     * These five state setIntraOnly(false) explicitly rather than omitting the call.
     */
    public static final VideoCodec CFHD = new VideoCodecBuilder("CFHD", "GoPro CineForm").setIntraOnly(false).build();
    public static final VideoCodec R3D = new VideoCodecBuilder("R3D", "REDCODE RAW").setIntraOnly(false).build();
    public static final VideoCodec NRAW = new VideoCodecBuilder("NRAW", "NIKON N-RAW").setIntraOnly(false).build();
    public static final VideoCodec BRAW = new VideoCodecBuilder("BRAW", "Blackmagic RAW").setIntraOnly(false).build();
    public static final VideoCodec ARRIRAW = new VideoCodecBuilder("ARRIRAW", "Arri Raw").setIntraOnly(false).build();
    public static final VideoCodec AIC = new VideoCodecBuilder("AIC", "Apple Intermediate").setInterlaced(true).build();


    /**
     * Still-image formats are declared as VideoCodec, so getVideoCodecs returns them together with
     * the moving-image codecs.
     */
    public static final VideoCodec BMP = new VideoCodecBuilder("BMP", "BMP image").setInterlaced(true).build();
    public static final VideoCodec GIF = new VideoCodecBuilder("GIF", "GIF image").setInterlaced(true).build();
    public static final VideoCodec JPG = new VideoCodecBuilder("JPG", "JPEG image").setInterlaced(true).build();
    public static final VideoCodec PNG = new VideoCodecBuilder("PNG", "PNG image").setInterlaced(true).build();
    public static final VideoCodec QTRLE = new VideoCodecBuilder("QTRLE", "Quicktime Animation").build();
    public static final VideoCodec TGA = new VideoCodecBuilder("TGA", "TGA image").setInterlaced(true).build();
    public static final VideoCodec TIFF = new VideoCodecBuilder("TIFF", "TIFF image").setInterlaced(true).build();
    public static final VideoCodec WEBP = new VideoCodecBuilder("WEBP", "WEBP image").setInterlaced(true).build();

    //-- subtitle

    public static final SubtitleCodec ASS = new SubtitleCodecBuilder("ASS", "Advanced SSA Subtitles").build();
    public static final SubtitleCodec DVB_SUB = new SubtitleCodecBuilder("DVB Sub", "DVB Subtitles").build();
    public static final SubtitleCodec DVD_SUB = new SubtitleCodecBuilder("DVD Sub", "DVD Subtitles").build();
    public static final SubtitleCodec MPEG4_TIMED_TEXT = new SubtitleCodecBuilder("MPEG-4 Timed Text", "MPEG-4 Timed Text").build();
    public static final SubtitleCodec PGS_SUB = new SubtitleCodecBuilder("PGS Sub", "PGS Subtitles").build();
    public static final SubtitleCodec SRT = new SubtitleCodecBuilder("SRT", "Subrip Subtitles with embedded timing").build();

    //-- data

    public static final DataCodec GPX = new DataCodecBuilder("GPX", "GPS Exchange Format").build();

    /**
     * Name and description go through EmptyChecks before any field is set or the instance is
     * registered, so if a check throws, nothing is added to the registry.
     */
    protected Codec2(String name, String description, boolean lossless) {
        EmptyChecks.requireNonEmptyString(name);
        EmptyChecks.requireNonEmptyString(description);
        this.name = name;
        this.description = description;
        this.lossless = lossless;
        // Registration is the last step here, but it runs inside the Codec2 constructor, so the
        // registry already holds the object while a subclass constructor is still running. Nothing
        // removes entries, so each construction, including each DataCodecBuilder.build call, adds
        // one more codec.
        Codec2.registry.add(this);
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return description;
    }

    public boolean getLossless() {
        return this.lossless;
    }

    /**
     * The comparison is exact and case-sensitive: "aac" does not match "AAC". The search runs over
     * the whole registry through IterableUtils.find, with name captured by the anonymous
     * Predicate.
     */
    public static Codec2 findByName(String name) {
        return IterableUtils.find(Codec2.registry, new Predicate<Codec2>() {
            @Override
            public boolean apply(Codec2 input) {
                return input.getName().equals(name);
            }
        });
    }

    /**
     * This is the strict form of findByName: a null result becomes an IllegalArgumentException
     * from Preconditions.checkArgument with the message "unknown codec " plus the name, so callers
     * never receive null. The message string is concatenated on every call, even successful ones.
     */
    public static Codec2 getByName(String name) {
        Codec2 result = findByName(name);
        Preconditions.checkArgument(result != null, "unknown codec " + name);
        return result;
    }

    /**
     * Works on a fresh copy, so callers may modify or reorder the returned list without touching
     * the registry. The sort ignores case, so "PCM alaw" comes before "PCM Bluray" because 'a'
     * sorts before 'b'. A plain compareTo would put uppercase 'B' (66) ahead of 'a' (97). Names
     * that differ only in case keep their registry order because Collections.sort is stable.
     */
    public static List<Codec2> getAll() {
        List<Codec2> result = new ArrayList<>(Codec2.registry);
        Collections.sort(result, new Comparator<Codec2>() {
            @Override
            public int compare(Codec2 o1, Codec2 o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return result;
    }

    /**
     * Filters the already sorted getAll result, so the list stays in case-insensitive name order
     * and includes instances of any VideoCodec subclass.
     */
    public static List<VideoCodec> getVideoCodecs() {
        return Lists.newArrayList(Iterables.filter(getAll(), VideoCodec.class));
    }

    /**
     * Same filtering as getVideoCodecs, so audio codecs also come back in case-insensitive name
     * order as a new list on each call.
     */
    public static List<AudioCodec> getAudioCodecs() {
        return Lists.newArrayList(Iterables.filter(getAll(), AudioCodec.class));
    }

    /**
     * Returns only the name, so string concatenation and logging show "H.264" rather than the
     * description.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
