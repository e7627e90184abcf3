/*
 * Keeps a static registry of libavformat container descriptors. Each public constant is built from
 * a DescriptorBuilder and passed through register, which adds it to one shared insertion-ordered
 * set while the class initializes. getFormats exposes that set read-only. findByName and
 * findByCodecId scan it with NameMatcher or CodecIdMatcher through IterableUtils.find. All state
 * is static and filled once at class initialization, so lookups only see the constants declared
 * here.
 */
package de.lanteno.ffmpeg;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.codec.DescriptorBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContainerFormats {
    public static final String LIBRARY_NAME = "ffmpeg libavformat"; //$NON-NLS-1$
    /**
     * Must stay declared above every constant: static initializers run in textual order, so
     * register would otherwise find this field still null and fail with a NullPointerException
     * during class initialization. LinkedHashSet keeps declaration order, which fixes the order
     * the finders scan in.
     */
    private static final Set<Descriptor> REGISTERED_FORMATS = new LinkedHashSet<Descriptor>();

    public static final Descriptor MP4 = register(new DescriptorBuilder("libav MP4", "mp4", ContainerFormat.MP4, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * MPEG and DVD share ContainerFormat.MPEG1; because MPEG is registered first, a scan by codec
     * id in registration order reaches MPEG before DVD.
     */
    public static final Descriptor MPEG = register(new DescriptorBuilder("libav MPEG", "mpeg", ContainerFormat.MPEG1, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Descriptor DVD = register(new DescriptorBuilder("libav DVD", "dvd", ContainerFormat.MPEG1, LIBRARY_NAME)
            .setTags("vob", "mpg")); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor ASF = register(new DescriptorBuilder("libav ASF", "asf", ContainerFormat.ASF_WMV_WMA, LIBRARY_NAME));//$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor FLV = register(new DescriptorBuilder("libav FLV", "flv", ContainerFormat.FLV, LIBRARY_NAME)//$NON-NLS-1$ //$NON-NLS-2$
            .setComponents(Codec.FLV, Codec.VP6, Codec.MP3, Codec.PCM_U8, Codec.PCM_S16_BE, Codec.PCM_S16_LE, Codec.AAC));

    public static final Descriptor MOV = register(new DescriptorBuilder("libav Mov", "mov", ContainerFormat.MOV, LIBRARY_NAME) //$NON-NLS-1$ //$NON-NLS-2$
            .setComponents(Codec.MPEG2, Codec.MPEG4, Codec.H264, Codec.JPG, Codec.PNG, Codec.AAC,  // video
                    Codec.DNXHD, Codec.PRORES, Codec.FFV1, Codec.RAW_VIDEO, Codec.DV, Codec.QTRLE, Codec.V210,
                    Codec.MP2, Codec.MP3, Codec.AAC, // audio
                    Codec.PCM_U8, Codec.PCM_S8,
                    Codec.PCM_S16_LE, Codec.PCM_S16_BE, Codec.PCM_S24_LE, Codec.PCM_S24_BE, Codec.PCM_S32_LE,
                    Codec.PCM_S32_LE, Codec.PCM_F32_BE, Codec.PCM_F64_LE, Codec.PCM_F64_BE, Codec.PCM_MULAW,
                    Codec.PCM_ALAW, Codec.ADPCM_IMA_QT, Codec.ADPCM_IMA_WAV, Codec.MPEG4_TIMED_TEXT));

    public static final Descriptor MXF = register(new DescriptorBuilder("libav MXF", "mxf", ContainerFormat.MXF, LIBRARY_NAME) //$NON-NLS-1$ //$NON-NLS-2$
            .setComponents(Codec.MPEG2, Codec.H264, Codec.DV, Codec.MPEG4, Codec.JPEG2000, Codec.PCM_S24_LE,
                    Codec.PCM_S16_LE, Codec.PCM_ALAW, Codec.MP2));

    /**
     * MXF, MXF_D10 and MXF_OP_ATOM all carry ContainerFormat.MXF, so findByCodecId cannot tell
     * them apart; only the builder's other arguments differ.
     */
    public static final Descriptor MXF_D10 = register(new DescriptorBuilder("libav MXF D10", "mxf_d10", ContainerFormat.MXF, LIBRARY_NAME) //$NON-NLS-1$ //$NON-NLS-2$
            .setComponents(Codec.MPEG2, Codec.PCM_S16_LE, Codec.PCM_S24_LE));

    public static final Descriptor MXF_OP_ATOM = register(new DescriptorBuilder("libav MXF OP-Atom", "mxf_opatom", ContainerFormat.MXF, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor MATROSKA = register(new DescriptorBuilder("libav Matroska", "matroska", ContainerFormat.MKV, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor NUT = register(new DescriptorBuilder("libav NUT", "nut", ContainerFormat.NUT, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor WEBM = register(new DescriptorBuilder("libav WebM", "webm", ContainerFormat.WEBM, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor MPEG_TS = register(new DescriptorBuilder("libav MPEG-TS", "mpegts", ContainerFormat.M2TS, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor DV = register(new DescriptorBuilder("libav DV Video", "dv", ContainerFormat.DV, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor MPEG2_VIDEO = register(new DescriptorBuilder("libav MPEG-2 Video", "mpeg2video", ContainerFormat.M2V, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor AVI = register(new DescriptorBuilder("libav AVI", "avi", ContainerFormat.AVI, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor WAV = register(new DescriptorBuilder("libav WAV", "wav", ContainerFormat.WAV, LIBRARY_NAME));  //$NON-NLS-1$ //$NON-NLS-2$
    public static final Descriptor AIFF = register(new DescriptorBuilder("libav AIFF", "aiff", ContainerFormat.AIFF, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor AC3 = register(new DescriptorBuilder("libav AC-3", "ac3", ContainerFormat.AC3, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Descriptor MP3 = register(new DescriptorBuilder("libav MP3", "mp3", ContainerFormat.MP3, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$
    public static final Descriptor MP2 = register(new DescriptorBuilder("libav MP2", "mp2", ContainerFormat.MP2, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    public static final Descriptor OGG = register(new DescriptorBuilder("libav OGG", "ogg", ContainerFormat.OGG, LIBRARY_NAME)); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Builds the descriptor, records it in the registry and returns it, so each constant is
     * initialized in one expression. Set.add leaves the set unchanged when an equal descriptor is
     * already present, yet the constant still receives the newly built instance.
     */
    private static Descriptor register(final DescriptorBuilder builder) {
        final Descriptor descriptor = builder.build();
        REGISTERED_FORMATS.add(descriptor);
        return descriptor;
    }

    /**
     * Returns a read-only view, not a copy: callers cannot add or remove entries, and the view
     * reflects the registry itself.
     */
    public static Set<Descriptor> getFormats() {
        return Collections.unmodifiableSet(REGISTERED_FORMATS);
    }

    public static Descriptor findByName(final String name) {
        // NameMatcher compares the given string with each descriptor's getMimeType, not with any
        // other field.
        return IterableUtils.find(REGISTERED_FORMATS, new NameMatcher(name));
    }

    public static Descriptor findByCodecId(final ContainerFormat codec) {
        // CodecIdMatcher accepts a descriptor when its getCodec equals the given ContainerFormat,
        // and the scan runs in registration order.
        return IterableUtils.find(REGISTERED_FORMATS, new CodecIdMatcher(codec));
    }

}
