/*
 * Keeps a process-wide catalogue of codec descriptors. Every object that passes the protected
 * constructor's null checks is appended to a static insertion-ordered set, and the public
 * constants at the end are built while the class initializes. findByName hands that set to
 * IterableUtils.find with an exact, case-sensitive CodecNamePredicate, and requireByName turns a
 * null result into an IllegalArgumentException. getAll copies the set into a fresh list sorted by
 * CodecNameComparator. getVideoCodecs and getAudioCodecs narrow that sorted list by runtime class,
 * so they share its order.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.collect.IterableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The three instance fields are final and set only in the constructor. A codec's name therefore
 * cannot change after it has been registered, so lookups and sorting by name stay consistent.
 */
public abstract class Codec2
{

    private final String name;
    private final String description;
    private final boolean lossless;
    /**
     * Static initializers run in textual order, so this set must stay declared above the
     * constants; a codec built earlier would find registry still null when the constructor adds
     * it. Membership follows the objects' equals and hashCode, not their names, so the set alone
     * does not stop two codecs from sharing a name.
     */
    private static Set<Codec2> registry = new LinkedHashSet<Codec2>();

    /**
     * Registration happens while this constructor runs, before any subclass constructor body.
     * Subclass fields therefore still hold their default values at the moment the object joins the
     * set.
     */
    protected Codec2(String name, String description, boolean lossless)
    {
        // Guava's checkNotNull throws NullPointerException here, before any field is assigned, so
        // a codec with a null name or description is never registered.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(description);
        this.name = name;
        this.description = description;
        this.lossless = lossless;

        // every created codec is registered for lookup by name
        registry.add(this);
    }

    /**
     * This exact string is both the lookup key in findByName and the sort key in getAll, where it
     * is compared ignoring case.
     */
    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isLossless()
    {
        return this.lossless;
    }

    /**
     * Matching uses String.equals through CodecNamePredicate, so the string must match exactly.
     * For example, "aac" does not find the constant named "AAC", and "Raw Video" must be written
     * with its space.
     */
    public static Codec2 findByName(String name)
    {
        return IterableUtils.find(registry, new CodecNamePredicate(name));
    }

    public static Codec2 requireByName(String name)
    {
        Codec2 codec = findByName(name);
        // A null from findByName becomes an IllegalArgumentException whose message is "unknown
        // codec " plus the name, e.g. "unknown codec aac". A found codec is returned as is.
        Preconditions.checkArgument(codec != null, "unknown codec " + name);
        return codec;
    }

    /**
     * Builds a new list on every call, so callers may sort, add to or clear it without affecting
     * the registry or later results.
     */
    public static List<Codec2> getAll()
    {
        ArrayList codecs = new ArrayList(registry);
        // Collections.sort is stable, so names that are equal ignoring case keep creation order.
        // Ignoring case puts "PCM alaw" before "PCM Bluray", although 'B' comes before 'a' in
        // plain String order. It also puts "H.264" before "HEVC" because '.' sorts below 'e'.
        Collections.sort(codecs, new CodecNameComparator());
        return codecs;
    }

    public static List<VideoCodec> getVideoCodecs()
    {
        // Iterables.filter keeps entries whose runtime class is VideoCodec or a subclass, and
        // filtering the sorted list keeps name order.
        return Lists.newArrayList(Iterables.filter(getAll(), VideoCodec.class));
    }

    public static List<StreamCodec> getAudioCodecs()
    {
        // Selects instances of StreamCodec, the declared type of every constant built with
        // setGroup(StreamCodec.AUDIO). The result keeps getAll's name order.
        return Lists.newArrayList(Iterables.filter(getAll(), StreamCodec.class));
    }

    @Override
    public String toString()
    {
        // Only the name is returned, so a codec printed or concatenated into text reads e.g.
        // "H.264" rather than a class name and hash.
        return this.name;
    }

    /**
     * Each constant comes from a builder chain ending in build(). As static fields below registry,
     * they are created during class initialization in the order written, and that creation order
     * breaks case-insensitive name ties in getAll.
     */
    public static final StreamCodec AAC = new StreamCodecBuilder("AAC", "Advanced Audio Coding").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec DCA = new StreamCodecBuilder("DCA", "DTS Coherent Acoustics").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec TRUE_HD = new StreamCodecBuilder("TrueHD", "Dolby TrueHD").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec AC3 = new StreamCodecBuilder("AC-3", "ATSC A/52A (AC-3)").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec EAC3 = new StreamCodecBuilder("E-AC-3", "ATSC A/52B (E-AC-3)").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec AMR_NB = new StreamCodecBuilder("AMR-NB", "Adaptive Multi-Rate Narrowband").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec ADPCM_IMA_QT = new StreamCodecBuilder("ADPCM IMA QT", "ADPCM IMA Quicktime").setGroup(StreamCodec.AUDIO).build();
    /**
     * Lookups are exact, so this entry must be requested as "ADPCM_IMA_WAV" with underscores,
     * while the QT and MS variants use spaces.
     */
    public static final StreamCodec ADPCM_IMA_WAV = new StreamCodecBuilder("ADPCM_IMA_WAV", "ADPCM_IMA_WAV").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec ADPCM_MS = new StreamCodecBuilder("ADPCM MS", "Microsoft ADPCM").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec ALAC = new StreamCodecBuilder("ALAC", "Apple Lossless Audio Codec").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec FLAC = new StreamCodecBuilder("FLAC", "Free Lossless Audio Codec").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec MP1 = new StreamCodecBuilder("MP1", "MPEG audio layer 1").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec MP2 = new StreamCodecBuilder("MP2", "MPEG audio layer 2").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec MP3 = new StreamCodecBuilder("MP3", "MPEG audio layer 3").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec OPUS = new StreamCodecBuilder("OPUS", "Opus").setGroup(StreamCodec.AUDIO).build();
    /**
     * The PCM entries add two calls that the compressed audio entries above leave out:
     * setBitDepth, here 8, and setLossless(true).
     */
    public static final StreamCodec PCM_ALAW = new StreamCodecBuilder("PCM alaw", "PCM alaw").setGroup(StreamCodec.AUDIO).setBitDepth(8).setLossless(true).build();
    public static final StreamCodec PCM_BLURAY = new StreamCodecBuilder("PCM Bluray", "PCM Bluray").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_DVD = new StreamCodecBuilder("PCM DVD", "PCM DVD").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_F32_BE = new StreamCodecBuilder("PCM F 32 BE", "PCM 32-bit floating point big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_F32_LE = new StreamCodecBuilder("PCM F 32 LE", "PCM 32-bit floating point little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_F64_BE = new StreamCodecBuilder("PCM F 64 BE", "PCM 64-bit floating point big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(64).setLossless(true).build();
    public static final StreamCodec PCM_F64_LE = new StreamCodecBuilder("PCM F 64 LE", "PCM 64-bit floating point little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(64).setLossless(true).build();
    public static final StreamCodec PCM_MULAW = new StreamCodecBuilder("PCM mulaw", "PCM mu-law").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_S16_BE = new StreamCodecBuilder("PCM S 16 BE", "PCM signed 16-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_S16_LE = new StreamCodecBuilder("PCM S 16 LE", "PCM signed 16-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    /**
     * This lookup key mixes cases, "PCM s16le_planar", so findByName needs exactly this spelling.
     */
    public static final StreamCodec PCM_S16LE_PLANAR = new StreamCodecBuilder("PCM s16le_planar", "PCM 16-bit little-endian planar").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_S24_BE = new StreamCodecBuilder("PCM S 24 BE", "PCM signed 24-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec PCM_S24_DA = new StreamCodecBuilder("PCM S 24 DA", "PCM D-Cinema audio signed 24-bit").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec PCM_S24_LE = new StreamCodecBuilder("PCM S 24 LE", "PCM signed 24-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec PCM_S32_BE = new StreamCodecBuilder("PCM S 32 BE", "PCM signed 32-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_S32_LE = new StreamCodecBuilder("PCM S 32 LE", "PCM signed 32-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_S8 = new StreamCodecBuilder("PCM S 8", "PCM signed 8-bit").setGroup(StreamCodec.AUDIO).setBitDepth(8).setLossless(true).build();
    public static final StreamCodec PCM_U16_BE = new StreamCodecBuilder("PCM U 16 BE", "PCM unsigned 16-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_U16_LE = new StreamCodecBuilder("PCM U 16 LE", "PCM unsigned 16-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec PCM_U24_BE = new StreamCodecBuilder("PCM U 24 BE", "PCM unsigned 24-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec PCM_U24_LE = new StreamCodecBuilder("PCM U 24 LE", "PCM unsigned 24-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec PCM_U32_BE = new StreamCodecBuilder("PCM U 32 BE", "PCM unsigned 32-bit big-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_U32_LE = new StreamCodecBuilder("PCM U 32 LE", "PCM unsigned 32-bit little-endian").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    public static final StreamCodec PCM_U8 = new StreamCodecBuilder("PCM U 8", "PCM unsigned 8-bit").setGroup(StreamCodec.AUDIO).setBitDepth(8).setLossless(true).build();
    public static final StreamCodec VORBIS = new StreamCodecBuilder("VORBIS", "Vorbis").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec WMA1 = new StreamCodecBuilder("WMA1", "Windows Media Audio V1").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec WMA2 = new StreamCodecBuilder("WMA2", "Windows Media Audio V2").setGroup(StreamCodec.AUDIO).build();
    /**
     * This is the only constant in this class given an explicit sample-rate list; the array is
     * created inline and handed to the builder.
     */
    public static final StreamCodec WMA_LOSSLESS = new StreamCodecBuilder("WMA Lossless", "Windows Media Audio Lossless").setGroup(StreamCodec.AUDIO).setSampleRates(new int[] { 8000, 11025, 22050, 32000, 44100, 48000, 88200, 96000 }).build();
    public static final StreamCodec WMA_PRO = new StreamCodecBuilder("WMA Pro", "Windows Media Audio Professional").setGroup(StreamCodec.AUDIO).build();
    public static final StreamCodec WMA_VOICE = new StreamCodecBuilder("WMA Voice", "Windows Media Audio Voice").setGroup(StreamCodec.AUDIO).build();
    /**
     * The Raw Audio entries follow the PCM pattern, each setting a bit depth and
     * setLossless(true).
     */
    public static final StreamCodec RAW_AUDIO_8 = new StreamCodecBuilder("Raw Audio 8", "Raw Audio 8bit").setGroup(StreamCodec.AUDIO).setBitDepth(8).setLossless(true).build();
    public static final StreamCodec RAW_AUDIO_16 = new StreamCodecBuilder("Raw Audio 16", "Raw Audio 16bit").setGroup(StreamCodec.AUDIO).setBitDepth(16).setLossless(true).build();
    public static final StreamCodec RAW_AUDIO_24 = new StreamCodecBuilder("Raw Audio 24", "Raw Audio 24bit").setGroup(StreamCodec.AUDIO).setBitDepth(24).setLossless(true).build();
    public static final StreamCodec RAW_AUDIO_32 = new StreamCodecBuilder("Raw Audio 32", "Raw Audio 32bit").setGroup(StreamCodec.AUDIO).setBitDepth(32).setLossless(true).build();
    /**
     * Video entries use VideoCodecBuilder with no setGroup call. Optional calls set the lossless,
     * hardware and enabled flags or add pixel formats.
     */
    public static final VideoCodec CANOPUS = new VideoCodecBuilder("Canopus", "Canopus HQ/HQA").build();
    public static final VideoCodec HQX = new VideoCodecBuilder("HQX", "Grass Valley HQX").build();
    /**
     * addPixelFormats takes the formats as separate arguments here, while DNXHD, FFV1 and PRORES
     * pass an explicit PixelFormat array.
     */
    public static final VideoCodec CLLC = new VideoCodecBuilder("CLLC", "Grass Valley Lossless").addPixelFormats(PixelFormat.YUV422P, PixelFormat.RGB24, PixelFormat.ARGB).build();
    public static final VideoCodec DIRAC = new VideoCodecBuilder("Dirac", "Dirac Video").build();
    /**
     * DNXHD, FFV1 and PRORES are the video entries that combine setLossless(true) with a
     * pixel-format list; CLLC adds formats without it.
     */
    public static final VideoCodec DNXHD = new VideoCodecBuilder("DNxHD", "Avid DNxHD").setLossless(true).addPixelFormats(new PixelFormat[] { PixelFormat.YUV422P, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE }).build();
    public static final VideoCodec DPX = new VideoCodecBuilder("DPX", "DPX").setLossless(true).build();
    public static final VideoCodec DV = new VideoCodecBuilder("DV", "DV video").setLossless(true).build();
    public static final VideoCodec FFV1 = new VideoCodecBuilder("FFV1", "FFV1").setLossless(true).addPixelFormats(new PixelFormat[] { PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUV420P16LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.BGRA }).build();
    public static final VideoCodec FLV = new VideoCodecBuilder("FLV", "Flash Video").build();
    public static final VideoCodec FRAPS = new VideoCodecBuilder("FRAPS", "Fraps video").build();
    /**
     * setHardware(true) appears on H.264, HEVC, MPEG-2, MPEG-4, MSMPEG-4V1 to V3 and WMV3. The
     * MSMPEG-4 entry without a version suffix is built without it.
     */
    public static final VideoCodec H264 = new VideoCodecBuilder("H.264", "H.264 / MPEG-4 AVC").setHardware(true).build();
    public static final VideoCodec HAP = new VideoCodecBuilder("HAP", "Vidvox Hap").build();
    public static final VideoCodec HEVC = new VideoCodecBuilder("HEVC", "HEVC").setHardware(true).build();
    public static final VideoCodec JPEG2000 = new VideoCodecBuilder("JPEG 2000", "JPEG 2000").setLossless(true).build();
    public static final VideoCodec MJPEGB = new VideoCodecBuilder("MJPEGB", "Apple MJPEG-B").setLossless(true).build();
    public static final VideoCodec MPEG1 = new VideoCodecBuilder("MPEG-1", "MPEG-1 video").build();
    public static final VideoCodec MPEG2 = new VideoCodecBuilder("MPEG-2", "MPEG-2 video").setHardware(true).build();
    public static final VideoCodec MPEG4 = new VideoCodecBuilder("MPEG-4", "MPEG-4 part 2").setHardware(true).build();
    public static final VideoCodec MSMPEG4V1 = new VideoCodecBuilder("MSMPEG-4V1", "Microsoft MPEG-4 version 1").setHardware(true).build();
    public static final VideoCodec MSMPEG4V2 = new VideoCodecBuilder("MSMPEG-4V2", "Microsoft MPEG-4 version 2").setHardware(true).build();
    public static final VideoCodec MSMPEG4V3 = new VideoCodecBuilder("MSMPEG-4V3", "Microsoft MPEG-4 version 3").setHardware(true).build();
    public static final VideoCodec PRORES = new VideoCodecBuilder("ProRes", "Apple ProRes").setLossless(true).addPixelFormats(new PixelFormat[] { PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P16LE }).build();
    public static final VideoCodec PRORES_RAW = new VideoCodecBuilder("ProRes RAW", "Apple ProRes RAW").setLossless(true).build();
    /**
     * RAW_VIDEO and V210 are the only constants that call setEnabled(true).
     */
    public static final VideoCodec RAW_VIDEO = new VideoCodecBuilder("Raw Video", "Raw Video").setEnabled(true).setLossless(true).build();
    /**
     * findByName matches this string, not the field name, so the lookup key is "SVQ3 Video".
     */
    public static final VideoCodec SVQ3 = new VideoCodecBuilder("SVQ3 Video", "Sorenson Video 3").build();
    public static final VideoCodec V210 = new VideoCodecBuilder("V210", "V210 Uncompressed Video").setEnabled(true).setLossless(true).build();
    public static final VideoCodec VC1 = new VideoCodecBuilder("VC1", "SMPTE 421M").build();
    public static final VideoCodec VP6 = new VideoCodecBuilder("VP6", "VP6 Video").build();
    public static final VideoCodec VP8 = new VideoCodecBuilder("VP8", "VP8 Video").build();
    public static final VideoCodec VP9 = new VideoCodecBuilder("VP9", "VP9 Video").build();
    public static final VideoCodec AV1 = new VideoCodecBuilder("AV1", "AOMedia Video 1").build();
    public static final VideoCodec WMV1 = new VideoCodecBuilder("WMV1", "Windows Media Video 7").build();
    public static final VideoCodec WMV2 = new VideoCodecBuilder("WMV2", "Windows Media Video 8").build();
    public static final VideoCodec WMV3 = new VideoCodecBuilder("WMV3", "Windows Media Video 9").setHardware(true).build();
    /**
     * CFHD, R3D, BRAW and ARRIRAW call setHardware(false) explicitly, while NRAW leaves the flag
     * at whatever VideoCodecBuilder starts with.
     */
    public static final VideoCodec CFHD = new VideoCodecBuilder("CFHD", "GoPro CineForm").setHardware(false).build();
    public static final VideoCodec R3D = new VideoCodecBuilder("R3D", "REDCODE RAW").setHardware(false).build();
    public static final VideoCodec NRAW = new VideoCodecBuilder("NRAW", "NIKON N-RAW").build();
    public static final VideoCodec BRAW = new VideoCodecBuilder("BRAW", "Blackmagic RAW").setHardware(false).build();
    public static final VideoCodec ARRIRAW = new VideoCodecBuilder("ARRIRAW", "Arri Raw").setHardware(false).build();
    public static final VideoCodec AIC = new VideoCodecBuilder("AIC", "Apple Intermediate").setLossless(true).build();
    public static final VideoCodec BMP = new VideoCodecBuilder("BMP", "BMP image").setLossless(true).build();
    public static final VideoCodec GIF = new VideoCodecBuilder("GIF", "GIF image").setLossless(true).build();
    public static final VideoCodec JPG = new VideoCodecBuilder("JPG", "JPEG image").setLossless(true).build();
    public static final VideoCodec PNG = new VideoCodecBuilder("PNG", "PNG image").setLossless(true).build();
    /**
     * The registry name is "HEIC", not the field name HEIC_IMAGE, and that string is what
     * findByName needs.
     */
    public static final VideoCodec HEIC_IMAGE = new VideoCodecBuilder("HEIC", "HEIC image").build();
    public static final VideoCodec QTRLE = new VideoCodecBuilder("QTRLE", "Quicktime Animation").build();
    public static final VideoCodec TGA = new VideoCodecBuilder("TGA", "TGA image").setLossless(true).build();
    public static final VideoCodec TIFF = new VideoCodecBuilder("TIFF", "TIFF image").setLossless(true).build();
    public static final VideoCodec WEBP = new VideoCodecBuilder("WebP", "WebP image").build();
    public static final VideoCodec H263 = new VideoCodecBuilder("H.263", "H.263").build();
    public static final VideoCodec MJPEG = new VideoCodecBuilder("MJPEG", "Motion JPEG").build();
    public static final VideoCodec MSMPEG4 = new VideoCodecBuilder("MSMPEG-4", "Microsoft MPEG-4").build();
    public static final VideoCodec UYVY = new VideoCodecBuilder("UYVY", "Uncompressed 4:2:2 UYVY").setLossless(true).build();
    public static final VideoCodec THEORA = new VideoCodecBuilder("Theora", "Theora").build();
    public static final VideoCodec DNXHR = new VideoCodecBuilder("DNxHR", "Avid DNxHR").build();
    public static final VideoCodec XDCAM = new VideoCodecBuilder("XDCAM", "Sony XDCAM").build();
    public static final VideoCodec SHEERVIDEO = new VideoCodecBuilder("SheerVideo", "BitJazz SheerVideo").setLossless(true).build();
    public static final VideoCodec UT_VIDEO = new VideoCodecBuilder("Ut Video", "Ut Video").setLossless(true).build();
    public static final VideoCodec IMX = new VideoCodecBuilder("IMX", "Sony IMX").build();
    /**
     * Subtitle formats are built as DataCodec and GPX as SubtitleCodec. Like every constant, they
     * register themselves and appear in getAll.
     */
    public static final DataCodec ASS = new DataCodecBuilder("ASS", "Advanced SSA Subtitles").build();
    /**
     * Names with spaces such as "DVB Sub" are lookup keys exactly as written, space and capitals
     * included.
     */
    public static final DataCodec DVB_SUB = new DataCodecBuilder("DVB Sub", "DVB Subtitles").build();
    public static final DataCodec DVD_SUB = new DataCodecBuilder("DVD Sub", "DVD Subtitles").build();
    public static final DataCodec MPEG4_TIMED_TEXT = new DataCodecBuilder("MPEG-4 Timed Text", "MPEG-4 Timed Text").build();
    public static final DataCodec PGS_SUB = new DataCodecBuilder("PGS Sub", "PGS Subtitles").build();
    public static final DataCodec SRT = new DataCodecBuilder("SRT", "Subrip Subtitles with embedded timing").build();
    public static final DataCodec TIMECODE = new DataCodecBuilder("Timecode", "Timecode track").build();
    public static final SubtitleCodec GPX = new SubtitleCodecBuilder("GPX", "GPS Exchange Format").build();
    public static final DataCodec MXF_ESSENCE = new DataCodecBuilder("MXF Essence", "MXF essence container data").build();
    /**
     * These are created last, yet getAll places them by name, so "Bitstream" sorts among the B
     * entries, ahead of "BMP" and "BRAW".
     */
    public static final DataCodec BITSTREAM = new DataCodecBuilder("Bitstream", "Undecoded elementary bitstream").build();
}
