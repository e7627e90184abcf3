/*
 * A fixed catalogue of ffmpeg muxer formats, each pairing a display name and the native format
 * name with the ContainerFormat values it can write. Constants register themselves in a static
 * LinkedHashSet through create, in declaration order, and findByName searches that set with
 * ContainerNamePredicate.
 */
package de.lanteno.ffmpeg;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.MuxerFormat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegContainers {

    /**
     * Declared ahead of the constants because static fields initialize in text order, and create
     * would otherwise add to a null set.
     */
    private static final Set<MuxerFormat> REGISTRY = new LinkedHashSet<>();

    /**
     * The native name is a comma-separated list of six names, and this single entry covers five
     * ContainerFormat values.
     */
    public static final MuxerFormat MOV_MP4 = create("libav Mov/MP4", "mov,mp4,m4a,3gp,3g2,mj2",
            ContainerFormat.MOV, ContainerFormat.MP4, ContainerFormat.THREE_GP, ContainerFormat.THREE_G2,
            ContainerFormat.MJ2);
    public static final MuxerFormat MPEGTS = create("libav MPEG-TS", "mpegts",
            ContainerFormat.BDAV, ContainerFormat.M2TS);
    public static final MuxerFormat MPEG2_VIDEO = create("libav MPEG-2 Video", "mpegvideo", ContainerFormat.M2V);
    public static final MuxerFormat MPEG = create("libav MPEG", "mpeg", ContainerFormat.MPEG1);
    public static final MuxerFormat DV_VIDEO = create("libav DV Video", "dv", ContainerFormat.DV);
    public static final MuxerFormat MXF = create("libav MXF", "mxf", ContainerFormat.MXF);
    public static final MuxerFormat FLV = create("libav FLV", "flv", ContainerFormat.FLV);
    public static final MuxerFormat AVI = create("libav AVI", "avi", ContainerFormat.AVI);
    public static final MuxerFormat MKV_WEBM = create("libav MKV, WebM", "matroska,webm", ContainerFormat.MKV, ContainerFormat.WEBM);
    public static final MuxerFormat NUT = create("libav NUT", "nut", ContainerFormat.NUT);
    /**
     * IMAGE2 and IMAGE2_PIPE both list JPEG, PNG and GIF, with DPX only in the pipe variant, so
     * one ContainerFormat can belong to more than one entry.
     */
    public static final MuxerFormat IMAGE2 = create("libav Image2", "image2",
            ContainerFormat.JPEG, ContainerFormat.PNG, ContainerFormat.GIF);
    public static final MuxerFormat IMAGE2_PIPE = create("libav Image2Pipe", "image2pipe",
            ContainerFormat.JPEG, ContainerFormat.PNG, ContainerFormat.GIF, ContainerFormat.DPX);
    public static final MuxerFormat MP3 = create("libav MP3", "mp3", ContainerFormat.MP3);
    public static final MuxerFormat FLAC = create("libav FLAC", "flac", ContainerFormat.FLAC);
    public static final MuxerFormat WAV = create("libav WAV", "wav", ContainerFormat.WAV);
    public static final MuxerFormat OGG = create("libogg OGG", "ogg", ContainerFormat.OGG);
    public static final MuxerFormat AIFF = create("libav AIFF", "aiff", ContainerFormat.AIFF);
    public static final MuxerFormat AC3 = create("libav AC-3", "ac3", ContainerFormat.AC3);
    public static final MuxerFormat AAC = create("libav AAC", "aac", ContainerFormat.AAC);
    public static final MuxerFormat ASF = create("libav ASF", "asf", ContainerFormat.ASF_WMV_WMA);
    public static final MuxerFormat R3D = create("libav R3D, WebM", "r3d", ContainerFormat.R3D);


    /**
     * Only called from the static initializers, so the registry is complete once the class is
     * initialized.
     */
    private static MuxerFormat create(String name, String ffmpegName, ContainerFormat... containerFormats) {
        MuxerFormat format = new MuxerFormat(name, ffmpegName, containerFormats);
        REGISTRY.add(format);
        return format;
    }

    /**
     * Unmodifiable view over the live set, iterating in declaration order.
     */
    public static Set<MuxerFormat> getAll() {
        return Collections.unmodifiableSet(REGISTRY);
    }

    /**
     * Exact, case-sensitive match on MuxerFormat.getName() through ContainerNamePredicate.
     */
    public static MuxerFormat findByName(String name) {
        return IterableUtils.find(REGISTRY, new ContainerNamePredicate(name));
    }
}
