/*
 * Defines the abstract base for named codecs together with a catalog of predefined audio, video,
 * subtitle and data codecs held in static constants. Each Codec constructor call adds the new
 * instance to one shared registry, so class initialization fills it as the constants are built.
 * All lookups read that registry: findByName scans it for an exact name, getByName turns a miss
 * into an exception, and getAll copies and sorts it by name for the per-kind filters.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Checks;
import de.lanteno.collect.IterableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class Codec {

    /**
     * Serves as the exact-match key for findByName, the case-insensitive sort key for getAll, and
     * the text that toString returns.
     */
    private final String name;
    private final String description;
    private final boolean lossless;

    /**
     * Must stay declared above the constants: static initializers run in textual order, so the set
     * already exists when the first constant's constructor adds itself, and placed below them that
     * add would meet null. LinkedHashSet keeps registration order, which is the order findByName
     * scans and the order getAll keeps for names equal ignoring case; an instance equal to one
     * already held is not added again.
     */
    private static Set<Codec> registry = new LinkedHashSet<Codec>();

    /**
     * Every constant is a Codec instance, so building it runs the Codec constructor and registers
     * it, and simply loading this class fills the registry in declaration order. Each audio
     * constant except WMA_LOSSLESS takes the shared AudioCodec.SAMPLE_RATES.
     */
    public final static AudioCodec AAC = new AudioCodecBuilder("AAC", "Advanced Audio Coding").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec DCA = new AudioCodecBuilder("DCA", "DTS Coherent Acoustics").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec TRUEHD = new AudioCodecBuilder("TrueHD", "Dolby TrueHD").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec MP1 = new AudioCodecBuilder("MP1", "MPEG audio layer 1").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec MP2 = new AudioCodecBuilder("MP2", "MPEG audio layer 2").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec MP3 = new AudioCodecBuilder("MP3", "MPEG audio layer 3").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec VORBIS = new AudioCodecBuilder("VORBIS", "Vorbis").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec OPUS = new AudioCodecBuilder("OPUS", "Opus").sampleRates(AudioCodec.SAMPLE_RATES).build();
    /**
     * The PCM constants, like the raw-audio ones further down, also set a bits-per-sample value
     * and the float-format flag on their builder.
     */
    public final static AudioCodec PCM_F32_BE = new AudioCodecBuilder("PCM F 32 BE", "PCM 32-bit floating point big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_F32_LE = new AudioCodecBuilder("PCM F 32 LE", "PCM 32-bit floating point little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_F64_BE = new AudioCodecBuilder("PCM F 64 BE", "PCM 64-bit floating point big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(64).floatFormat(true).build();
    public final static AudioCodec PCM_F64_LE = new AudioCodecBuilder("PCM F 64 LE", "PCM 64-bit floating point little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(64).floatFormat(true).build();
    public final static AudioCodec PCM_MULAW = new AudioCodecBuilder("PCM mulaw", "PCM mu-law").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_ALAW = new AudioCodecBuilder("PCM alaw", "PCM alaw").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(8).floatFormat(true).build();
    public final static AudioCodec PCM_S16_BE = new AudioCodecBuilder("PCM S 16 BE", "PCM signed 16-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_S16_LE = new AudioCodecBuilder("PCM S 16 LE", "PCM signed 16-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_S16LE_PLANAR = new AudioCodecBuilder("PCM s16le_planar", "PCM 16-bit little-endian planar").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_S24_BE = new AudioCodecBuilder("PCM S 24 BE", "PCM signed 24-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec PCM_S24_DA = new AudioCodecBuilder("PCM S 24 DA", "PCM D-Cinema audio signed 24-bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec PCM_S24_LE = new AudioCodecBuilder("PCM S 24 LE", "PCM signed 24-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec PCM_S32_BE = new AudioCodecBuilder("PCM S 32 BE", "PCM signed 32-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_S32_LE = new AudioCodecBuilder("PCM S 32 LE", "PCM signed 32-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_S8 = new AudioCodecBuilder("PCM S 8", "PCM signed 8-bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(8).floatFormat(true).build();
    public final static AudioCodec PCM_U16_BE = new AudioCodecBuilder("PCM U 16 BE", "PCM unsigned 16-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_U16_LE = new AudioCodecBuilder("PCM U 16 LE", "PCM unsigned 16-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec PCM_U24_BE = new AudioCodecBuilder("PCM U 24 BE", "PCM unsigned 24-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec PCM_U24_LE = new AudioCodecBuilder("PCM U 24 LE", "PCM unsigned 24-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec PCM_U32_BE = new AudioCodecBuilder("PCM U 32 BE", "PCM unsigned 32-bit big-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_U32_LE = new AudioCodecBuilder("PCM U 32 LE", "PCM unsigned 32-bit little-endian").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();
    public final static AudioCodec PCM_U8 = new AudioCodecBuilder("PCM U 8", "PCM unsigned 8-bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(8).floatFormat(true).build();
    public final static AudioCodec PCM_BLURAY = new AudioCodecBuilder("PCM Bluray", "PCM Bluray").bitsPerSample(16).sampleRates(AudioCodec.SAMPLE_RATES).floatFormat(true).build();
    public final static AudioCodec AC3 = new AudioCodecBuilder("AC-3", "ATSC A/52A (AC-3)").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec FLAC = new AudioCodecBuilder("FLAC", "Free Lossless Audio Codec").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec ALAC = new AudioCodecBuilder("ALAC", "Apple Lossless Audio Codec").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec ADPCM_IMA_WAV = new AudioCodecBuilder("ADPCM_IMA_WAV", "ADPCM_IMA_WAV").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec ADPCM_IMA_QT = new AudioCodecBuilder("ADPCM IMA QT", "ADPCM IMA Quicktime").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec ADPCM_MS = new AudioCodecBuilder("ADPCM MS", "Microsoft ADPCM").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec WMA1 = new AudioCodecBuilder("WMA1", "Windows Media Audio V1").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec WMA2 = new AudioCodecBuilder("WMA2", "Windows Media Audio V2").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec WMA_PRO = new AudioCodecBuilder("WMA Pro", "Windows Media Audio Professional").sampleRates(AudioCodec.SAMPLE_RATES).build();
    /**
     * The only audio constant with its own rate list, eight explicit rates from 8000 to 96000
     * instead of the shared array.
     */
    public final static AudioCodec WMA_LOSSLESS = new AudioCodecBuilder("WMA Lossless", "Windows Media Audio Lossless").sampleRates(8000, 11025, 22050, 32000, 44100, 48000, 88200, 96000).build();
    public final static AudioCodec WMA_VOICE = new AudioCodecBuilder("WMA Voice", "Windows Media Audio Voice").sampleRates(AudioCodec.SAMPLE_RATES).build();
    public final static AudioCodec RAW_AUDIO_8 = new AudioCodecBuilder("Raw Audio 8", "Raw Audio 8bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(8).floatFormat(true).build();
    public final static AudioCodec RAW_AUDIO_16 = new AudioCodecBuilder("Raw Audio 16", "Raw Audio 16bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(16).floatFormat(true).build();
    public final static AudioCodec RAW_AUDIO_24 = new AudioCodecBuilder("Raw Audio 24", "Raw Audio 24bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(24).floatFormat(true).build();
    public final static AudioCodec RAW_AUDIO_32 = new AudioCodecBuilder("Raw Audio 32", "Raw Audio 32bit").sampleRates(AudioCodec.SAMPLE_RATES).bitsPerSample(32).floatFormat(true).build();

    /**
     * Video constants record their traits through builder flags; setInterlacing is called on five
     * of them: MPEG2, MPEG4, H264, HEVC and WMV3.
     */
    public final static VideoCodec VC1 = new VideoCodecBuilder("VC1", "SMPTE 421M").build();
    public final static VideoCodec MPEG1 = new VideoCodecBuilder("MPEG-1", "MPEG-1 video").build();
    public final static VideoCodec MPEG2 = new VideoCodecBuilder("MPEG-2", "MPEG-2 video").setInterlacing(true).build();
    /**
     * DV, RAW_VIDEO, V210, FFV1, PRORES, DNXHD, DPX, JPEG2000 and the six still-image constants
     * call setIntraOnly, while the rest keep the builder's default.
     */
    public final static VideoCodec DV = new VideoCodecBuilder("DV", "DV video").setIntraOnly(true).build();
    public final static VideoCodec MPEG4 = new VideoCodecBuilder("MPEG-4", "MPEG-4 part 2").setInterlacing(true).build();
    public final static VideoCodec H264 = new VideoCodecBuilder("H.264", "H.264 / MPEG-4 AVC").setInterlacing(true).build();
    public final static VideoCodec HEVC = new VideoCodecBuilder("HEVC", "HEVC").setInterlacing(true).build();
    public final static VideoCodec WMV1 = new VideoCodecBuilder("WMV1", "Windows Media Video 7").build();
    public final static VideoCodec WMV2 = new VideoCodecBuilder("WMV2", "Windows Media Video 8").build();
    public final static VideoCodec WMV3 = new VideoCodecBuilder("WMV3", "Windows Media Video 9").setInterlacing(true).build();
    public final static VideoCodec FLV = new VideoCodecBuilder("FLV", "Flash Video").build();
    public final static VideoCodec VP6 = new VideoCodecBuilder("VP6", "VP6 Video").build();
    public final static VideoCodec VP8 = new VideoCodecBuilder("VP8", "VP8 Video").build();
    public final static VideoCodec VP9 = new VideoCodecBuilder("VP9", "VP9 Video").build();
    public final static VideoCodec DIRAC = new VideoCodecBuilder("Dirac", "Dirac Video").build();
    /**
     * RAW_VIDEO and V210 are the only constants marked uncompressed, and both are also intra-only.
     */
    public final static VideoCodec RAW_VIDEO = new VideoCodecBuilder("Raw Video", "Raw Video").setUncompressed(true).setIntraOnly(true).build();
    public final static VideoCodec V210 = new VideoCodecBuilder("V210", "V210 Uncompressed Video").setUncompressed(true).setIntraOnly(true).build();
    public final static VideoCodec SVQ3 = new VideoCodecBuilder("SVQ3 Video", "Sorenson Video 3").build();

    /**
     * FFV1, PRORES and DNXHD are the only codecs here given explicit pixel formats, passed to
     * addPixelFormats in the listed order.
     */
    public final static VideoCodec FFV1 = new VideoCodecBuilder("FFV1", "FFV1").setIntraOnly(true).addPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUV420P16LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.BGRA).build();
    public final static VideoCodec PRORES = new VideoCodecBuilder("ProRes", "Apple ProRes").setIntraOnly(true).addPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P16LE).build();
    public final static VideoCodec DNXHD = new VideoCodecBuilder("DNxHD", "Avid DNxHD").setIntraOnly(true).addPixelFormats(PixelFormat.YUV422P, PixelFormat.YUV422P10LE).build();
    public final static VideoCodec DPX = new VideoCodecBuilder("DPX", "DPX").setIntraOnly(true).build();
    public final static VideoCodec JPEG2000 = new VideoCodecBuilder("JPEG 2000", "JPEG 2000").setIntraOnly(true).build();
    public final static VideoCodec PNG = new VideoCodecBuilder("PNG", "PNG image").setIntraOnly(true).build();
    public final static VideoCodec TGA = new VideoCodecBuilder("TGA", "TGA image").setIntraOnly(true).build();
    public final static VideoCodec JPG = new VideoCodecBuilder("JPG", "JPEG image").setIntraOnly(true).build();
    public final static VideoCodec GIF = new VideoCodecBuilder("GIF", "GIF image").setIntraOnly(true).build();
    public final static VideoCodec TIFF = new VideoCodecBuilder("TIFF", "TIFF image").setIntraOnly(true).build();
    public final static VideoCodec BMP = new VideoCodecBuilder("BMP", "BMP image").setIntraOnly(true).build();
    public final static VideoCodec QTRLE = new VideoCodecBuilder("QTRLE", "Quicktime Animation").build();

    /**
     * Subtitle and data constants register like the rest, so getAll and findByName see them too.
     */
    public final static SubtitleCodec DVD_SUB = new SubtitleCodecBuilder("DVD Sub", "DVD Subtitles").build();
    public final static SubtitleCodec DVB_SUB = new SubtitleCodecBuilder("DVB Sub", "DVB Subtitles").build();
    public final static SubtitleCodec PGS_SUB = new SubtitleCodecBuilder("PGS Sub", "PGS Subtitles").build();
    public final static SubtitleCodec MPEG4_TIMED_TEXT = new SubtitleCodecBuilder("MPEG-4 Timed Text", "MPEG-4 Timed Text").build();
    public final static SubtitleCodec ASS = new SubtitleCodecBuilder("ASS", "Advanced SSA Subtitles").build();
    public final static SubtitleCodec SRT = new SubtitleCodecBuilder("SRT", "Subrip Subtitles with embedded timing").build();

    public final static DataCodec GPX = new DataCodecBuilder("GPX", "GPS Exchange Format").build();

    /**
     * Name and description go through Checks.checkStringNotEmpty before any field is set, and
     * registration comes last, so if a check throws, the instance never enters the registry. Any
     * subclass instance, including one built outside this class, registers itself and becomes
     * visible to every lookup.
     */
    protected Codec(String name, String description, boolean lossless) {
        Checks.checkStringNotEmpty(name);
        Checks.checkStringNotEmpty(description);
        this.name = name;
        this.description = description;
        this.lossless = lossless;
        registry.add(this);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLossless() {
        return lossless;
    }

    /**
     * Matches with CodecNameMatcher, which compares exactly and case-sensitively, so
     * findByName("aac") does not find AAC.
     */
    public static Codec findByName(String name) {
        return IterableUtils.find(registry, new CodecNameMatcher(name));
    }

    /**
     * A null lookup result fails through Guava's checkArgument with an IllegalArgumentException
     * naming the input, so unlike findByName this method never returns null; getByName("H264")
     * fails because the registered name is "H.264".
     */
    public static Codec getByName(String name) {
        Codec codec = findByName(name);
        Preconditions.checkArgument(codec != null, "unknown codec " + name);
        return codec;
    }

    /**
     * Copies the registry before sorting, so the registry's own order stays untouched and each
     * caller gets a list it may modify.
     */
    public static List<Codec> getAll() {
        ArrayList<Codec> codecs = new ArrayList<>(registry);
        // CodecNameComparator ignores case, so "AAC" precedes "AC-3" because A sorts before C at
        // the second letter; Collections.sort is stable, so names equal ignoring case keep their
        // registration order.
        Collections.sort(codecs, new CodecNameComparator());
        return codecs;
    }

    public static List<VideoCodec> getVideoCodecs() {
        // Iterables.filter keeps only VideoCodec instances and preserves getAll's name order; each
        // call copies and sorts the whole registry again.
        return Lists.newArrayList(Iterables.filter(getAll(), VideoCodec.class));
    }

    public static List<AudioCodec> getAudioCodecs() {
        // Same filtering for AudioCodec, so the list starts AAC, AC-3, ADPCM IMA QT, ADPCM MS,
        // ADPCM_IMA_WAV, with the space sorting before the underscore.
        return Lists.newArrayList(Iterables.filter(getAll(), AudioCodec.class));
    }

    /**
     * Returns the short name, for example "H.264", not the description.
     */
    @Override
    public String toString() {
        return name;
    }
}
