/*
 * Keeps a fixed catalogue of Demuxer objects, each built from a label, a string of libav demuxer
 * names and the ContainerFormat values it handles. Every constant passes through register, which
 * adds it to a static insertion-ordered set; getAll exposes that set read-only and findByName
 * searches it. The set is complete once the class has initialized, because every constant is a
 * static initializer.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Demuxer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegFormats {

    /**
     * Declared before the constants so it exists when their initializers call register; moved
     * below them it would still be null and class initialization would fail.
     */
    private static final Set<Demuxer> REGISTRY = new LinkedHashSet<>();

    public static final Demuxer MOV_MP4 = register("libav Mov/MP4", "mov,mp4,m4a,3gp,3g2,mj2", ContainerFormat.MOV, ContainerFormat.MP4, ContainerFormat.THREE_GP, ContainerFormat.THREE_G2, ContainerFormat.M4A);
    public static final Demuxer MPEGTS = register("libav MPEG-TS", "mpegts", ContainerFormat.MPEG_TS, ContainerFormat.M2TS);
    public static final Demuxer MPEG2_VIDEO = register("libav MPEG-2 Video", "mpegvideo", ContainerFormat.MPEG2_VIDEO);
    public static final Demuxer MPEG = register("libav MPEG", "mpeg", ContainerFormat.MPEG);
    public static final Demuxer DV_VIDEO = register("libav DV Video", "dv", ContainerFormat.DV);
    public static final Demuxer MXF = register("libav MXF", "mxf", ContainerFormat.MXF);
    public static final Demuxer FLV = register("libav FLV", "flv", ContainerFormat.FLV);
    public static final Demuxer F4V = register("libav F4V", "f4v", ContainerFormat.F4V);
    public static final Demuxer AVI = register("libav AVI", "avi", ContainerFormat.AVI);
    public static final Demuxer MKV_WEBM = register("libav MKV, WebM", "matroska,webm", ContainerFormat.MKV, ContainerFormat.WEBM);
    public static final Demuxer NUT = register("libav NUT", "nut", ContainerFormat.NUT);
    /**
     * IMAGE2 and IMAGE2PIPE both list JPEG, PNG and GIF, so a container format alone does not
     * single out one demuxer here.
     */
    public static final Demuxer IMAGE2 = register("libav Image2", "image2", ContainerFormat.JPEG, ContainerFormat.PNG, ContainerFormat.GIF);
    public static final Demuxer IMAGE2PIPE = register("libav Image2Pipe", "image2pipe", ContainerFormat.JPEG, ContainerFormat.PNG, ContainerFormat.GIF, ContainerFormat.DPX);
    public static final Demuxer MP3 = register("libav MP3", "mp3", ContainerFormat.MP3);
    public static final Demuxer FLAC = register("libav FLAC", "flac", ContainerFormat.FLAC);
    public static final Demuxer WAV = register("libav WAV", "wav", ContainerFormat.WAV);
    public static final Demuxer OGG = register("libogg OGG", "ogg", ContainerFormat.OGG);
    public static final Demuxer AIFF = register("libav AIFF", "aiff", ContainerFormat.AIFF);
    public static final Demuxer AC3 = register("libav AC-3", "ac3", ContainerFormat.AC3);
    public static final Demuxer AAC = register("libav AAC", "aac", ContainerFormat.AAC);
    public static final Demuxer ASF = register("libav ASF", "asf", ContainerFormat.ASF);
    public static final Demuxer R3D = register("libav R3D", "r3d", ContainerFormat.R3D);
    public static final Demuxer CAF = register("libav CAF", "caf", ContainerFormat.CAF);
    public static final Demuxer H264 = register("libav H264", "h264", ContainerFormat.H264);
    public static final Demuxer RAWVIDEO = register("libav rawvideo", "rawvideo", ContainerFormat.RAWVIDEO);

    /**
     * Builds and records a demuxer; nothing checks for repeated names or descriptions, so a repeat
     * would add a second entry.
     */
    private static Demuxer register(String name, String description, ContainerFormat... supportedContainerFormats) {
        Demuxer demuxer = new Demuxer(name, description, supportedContainerFormats);
        REGISTRY.add(demuxer);
        return demuxer;
    }

    public static Set<Demuxer> getAll() {
        return Collections.unmodifiableSet(REGISTRY);
    }

    /**
     * Matches the argument against getDescription(), not getName(), with exact case-sensitive
     * equality. Nothing splits comma-joined strings such as "matroska,webm", so "webm" alone
     * matches only a demuxer whose description equals it exactly.
     */
    public static Demuxer findByName(final String name) {
        Demuxer demux = IterableUtils.find(REGISTRY, new Predicate<Demuxer>() {

            public boolean matches(Demuxer d) {
                return d.getDescription().equals(name);
            }

            @Override
            public boolean apply(Demuxer o) {
                return matches(o);
            }

        });
        return demux;
    }

}
