/*
 * Builds a fixed registry of container descriptors when the class loads, and looks them up by name
 * or by container type. Each public constant is built through register, which adds it to the
 * shared ordered set, so the registry holds the constants in declaration order. getFormats exposes
 * that set read-only. The two finders walk it with NameMatcher or CodecMatcher, so the first
 * registered descriptor that matches wins.
 */
package de.lanteno.ffmpeg;

import de.lanteno.util.CollectionUtils;
import de.lanteno.media.av.FormatDescriptor;
import de.lanteno.media.av.FormatDescriptorBuilder;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.codec.ContainerFormat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContainerFormats {
    /**
     * Library label passed to every descriptor below.
     */
    public static final String LIBRARY_NAME = "ffmpeg libavformat";
    /**
     * Must stay declared above the constants: static fields initialise in textual order, so a
     * constant placed before it would call register while registry is still null. LinkedHashSet
     * keeps insertion order, which decides which descriptor the finders return when several share
     * a name or container type.
     */
    private static final Set<FormatDescriptor> registry = new LinkedHashSet<>();

    /**
     * Every descriptor gets a name, a short name, a container type and the library label, but only
     * some also list supported codec ids; MP4 lists its video ids first, then its audio ids.
     */
    public static final FormatDescriptor MP4 = register(new FormatDescriptorBuilder("libav MP4", "mp4", ContainerFormat.MP4,
            LIBRARY_NAME)
            .supportedCodecs(CodecIds.MPEG4, CodecIds.H264,
                    CodecIds.HEVC, CodecIds.MPEG2VIDEO, CodecIds.MPEG1VIDEO, CodecIds.MJPEG, CodecIds.PNG,
                    CodecIds.JPEG2000, CodecIds.VC1, CodecIds.AV1, CodecIds.VP9,
                    CodecIds.AAC, CodecIds.MP3,
                    CodecIds.MP2, CodecIds.ALAC, CodecIds.FLAC,
                    CodecIds.OPUS, CodecIds.VORBIS, CodecIds.AC3, CodecIds.EAC3
                    ));

    public static final FormatDescriptor MPEG = register(new FormatDescriptorBuilder("libav MPEG", "mpeg",
            ContainerFormat.MPEG, LIBRARY_NAME));

    /**
     * Shares ContainerFormat.MPEG with MPEG above and adds the vob and mpg extensions; since MPEG
     * is registered first, findByCodec(ContainerFormat.MPEG) returns MPEG, never DVD.
     */
    public static final FormatDescriptor DVD = register(new FormatDescriptorBuilder("libav DVD", "dvd",
            ContainerFormat.MPEG, LIBRARY_NAME)
            .fileExtensions("vob", "mpg"));

    public static final FormatDescriptor ASF = register(new FormatDescriptorBuilder("libav ASF", "asf",
            ContainerFormat.ASF, LIBRARY_NAME));

    public static final FormatDescriptor FLV = register(new FormatDescriptorBuilder("libav FLV", "flv",
            ContainerFormat.FLV, LIBRARY_NAME)
            .supportedCodecs(CodecIds.FLV1, CodecIds.VP6, CodecIds.MP3,
                    CodecIds.SPEEX,  CodecIds.PCM_S16BE,
                    CodecIds.PCM_S16LE, CodecIds.AAC
                    ));

    public static final FormatDescriptor MOV = register(new FormatDescriptorBuilder("libav Mov", "mov",
            ContainerFormat.MOV, LIBRARY_NAME)
            .supportedCodecs(CodecIds.MPEG2VIDEO, CodecIds.MPEG4, CodecIds.H264,
                    CodecIds.HEVC, CodecIds.MJPEG, CodecIds.PNG, CodecIds.AAC,
                    CodecIds.DNXHD, CodecIds.PRORES, CodecIds.FFV1,
                    CodecIds.CFHD, CodecIds.RAWVIDEO, CodecIds.DVVIDEO,
                    CodecIds.HAP, CodecIds.V210,
                    CodecIds.MP2, CodecIds.MP3, CodecIds.AAC, CodecIds.SPEEX, CodecIds.PCM_S32LE,
                    CodecIds.PCM_S16LE, CodecIds.PCM_S16BE,
                    CodecIds.PCM_S24LE, CodecIds.PCM_S24BE,
                    CodecIds.PCM_S32BE, CodecIds.PCM_S32BE, CodecIds.PCM_F32BE, CodecIds.PCM_F64LE,
                    CodecIds.PCM_F64BE, CodecIds.PCM_MULAW, CodecIds.PCM_ALAW, CodecIds.AMR_NB,
                    CodecIds.AMR_WB,
                    CodecIds.EAC3
                    ));

    /**
     * First of three descriptors with ContainerFormat.MXF, so findByCodec(ContainerFormat.MXF)
     * returns this one; MXF_D10 and MXF_OPATOM are reached only through findByName or getFormats.
     */
    public static final FormatDescriptor MXF = register(new FormatDescriptorBuilder("libav MXF", "mxf",
            ContainerFormat.MXF, LIBRARY_NAME)
            .supportedCodecs(CodecIds.PRORES, CodecIds.MPEG2VIDEO, CodecIds.H264,
                    CodecIds.DVVIDEO, CodecIds.MPEG4, CodecIds.JPEG2000,
                    CodecIds.PCM_S24LE,
                    CodecIds.PCM_S16LE,
                    CodecIds.PCM_ALAW, CodecIds.MP2,
                    CodecIds.DNXHD));

    public static final FormatDescriptor MXF_D10 = register(new FormatDescriptorBuilder("libav MXF D10", "mxf_d10",
            ContainerFormat.MXF, LIBRARY_NAME)
            .supportedCodecs(CodecIds.MPEG2VIDEO,
                    CodecIds.PCM_S16LE,
                    CodecIds.PCM_S24LE
                    ));

    public static final FormatDescriptor MXF_OPATOM = register(new FormatDescriptorBuilder("libav MXF OP-Atom", "mxf_opatom",
            ContainerFormat.MXF, LIBRARY_NAME));

    public static final FormatDescriptor MATROSKA = register(new FormatDescriptorBuilder("libav Matroska", "matroska",
            ContainerFormat.MATROSKA, LIBRARY_NAME));

    public static final FormatDescriptor NUT = register(new FormatDescriptorBuilder("libav NUT", "nut",
            ContainerFormat.NUT, LIBRARY_NAME)
            );

    /**
     * Narrowest codec list here: two video ids and two audio ids.
     */
    public static final FormatDescriptor WEBM = register(new FormatDescriptorBuilder("libav WebM", "webm",
            ContainerFormat.WEBM, LIBRARY_NAME)
            .supportedCodecs(CodecIds.VP8, CodecIds.VP9,
                    CodecIds.VORBIS, CodecIds.OPUS));

    public static final FormatDescriptor MPEGTS = register(new FormatDescriptorBuilder("libav MPEG-TS", "mpegts",
            ContainerFormat.MPEGTS, LIBRARY_NAME));

    public static final FormatDescriptor DV = register(new FormatDescriptorBuilder("libav DV Video", "dv",
            ContainerFormat.DV, LIBRARY_NAME));

    public static final FormatDescriptor MPEG2_VIDEO = register(new FormatDescriptorBuilder("libav MPEG-2 Video", "mpeg2video",
            ContainerFormat.MPEG2_VIDEO, LIBRARY_NAME));

    public static final FormatDescriptor AVI = register(new FormatDescriptorBuilder("libav AVI", "avi",
            ContainerFormat.AVI, LIBRARY_NAME));

    public static final FormatDescriptor WAV = register(new FormatDescriptorBuilder("libav WAV", "wav",
            ContainerFormat.WAV, LIBRARY_NAME));

    public static final FormatDescriptor AIFF = register(new FormatDescriptorBuilder("libav AIFF", "aiff",
            ContainerFormat.AIFF, LIBRARY_NAME));

    public static final FormatDescriptor AC3 = register(new FormatDescriptorBuilder("libav AC-3", "ac3",
            ContainerFormat.AC3, LIBRARY_NAME));

    public static final FormatDescriptor MP3 = register(new FormatDescriptorBuilder("libav MP3", "mp3",
            ContainerFormat.MP3, LIBRARY_NAME));

    public static final FormatDescriptor MP2 = register(new FormatDescriptorBuilder("libav MP2", "mp2",
            ContainerFormat.MP2, LIBRARY_NAME));

    public static final FormatDescriptor OGG = register(new FormatDescriptorBuilder("libav OGG", "ogg",
            ContainerFormat.OGG, LIBRARY_NAME));

    public static final FormatDescriptor CAF = register(new FormatDescriptorBuilder("libav CAF", "caf",
            ContainerFormat.CAF, LIBRARY_NAME));

    /**
     * Builds the descriptor, adds it to the registry and returns the same instance for the
     * constant; a descriptor equal to one already in the set is not added again, but it is still
     * returned.
     */
    private static FormatDescriptor register(FormatDescriptorBuilder b) {
        FormatDescriptor format = b.build();
        registry.add(format);
        return format;
    }

    /**
     * Read-only view over the live registry, so callers cannot add or remove entries; its
     * iteration follows registration order.
     */
    public static Set<FormatDescriptor> getFormats() {
        return Collections.unmodifiableSet(registry);
    }

    /**
     * Linear scan comparing each descriptor's getName() with name by equals; the result when
     * nothing matches is whatever CollectionUtils.find yields.
     */
    public static FormatDescriptor findByName(String name){
        return CollectionUtils.find(registry, new NameMatcher(name));
    }

    /**
     * Linear scan returning the first descriptor whose getType() equals codec, as with DVD and the
     * MXF variants above.
     */
    public static FormatDescriptor findByCodec(ContainerFormat codec) {
        return CollectionUtils.find(registry, new CodecMatcher(codec));
    }
}
