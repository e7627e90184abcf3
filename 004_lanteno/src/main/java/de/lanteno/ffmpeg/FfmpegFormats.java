/*
 * Declares a fixed list of demuxer formats, each pairing a display name, a comma-separated native
 * format name string and one or more ContainerFormat values. Every format is registered in a
 * LinkedHashSet in declaration order. findByName scans that set with FormatNamePredicate, which
 * compares Demuxer.getName() exactly.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.DemuxerFormat;
import de.lanteno.util.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FfmpegFormats {

	/**
	 * Must be declared above the constants, because static initializers run in source order and
	 * register would otherwise add to null.
	 */
	private static final Set<DemuxerFormat> REGISTERED_FORMATS = new LinkedHashSet<>();
	
	/**
	 * One native name string can cover several containers: here six comma-separated names and five
	 * ContainerFormat values go into a single DemuxerFormat.
	 */
	public static final DemuxerFormat MOV_MP4 = register("libav Mov/MP4", "mov,mp4,m4a,3gp,3g2,mj2", ContainerFormat.MOV,
			ContainerFormat.MP4, ContainerFormat.THREE_GP, ContainerFormat.THREE_G2, ContainerFormat.M4A); 
	public static final DemuxerFormat MPEGTS = register("libav MPEG-TS", "mpegts", ContainerFormat.M2TS, ContainerFormat.TS); 
	public static final DemuxerFormat MPEG2_VIDEO = register("libav MPEG-2 Video", "mpegvideo", ContainerFormat.MPEG_VIDEO); 
	public static final DemuxerFormat MPEG = register("libav MPEG", "mpeg", ContainerFormat.MPEG); 
	public static final DemuxerFormat DV = register("libav DV Video", "dv", ContainerFormat.DV); 
	public static final DemuxerFormat MXF = register("libav MXF", "mxf", ContainerFormat.MXF); 
	public static final DemuxerFormat FLV = register("libav FLV", "flv", ContainerFormat.FLV); 
	public static final DemuxerFormat F4V = register("libav F4V", "f4v", ContainerFormat.F4V); 
	public static final DemuxerFormat AVI = register("libav AVI", "avi", ContainerFormat.AVI); 
	public static final DemuxerFormat MKV_WEBM = register("libav MKV, WebM", "matroska,webm", ContainerFormat.MATROSKA, ContainerFormat.WEBM); 
	public static final DemuxerFormat NUT = register("libav NUT", "nut", ContainerFormat.NUT); 
	/**
	 * A container can appear under several formats: JPEG, PNG and GIF are listed both here and
	 * under IMAGE2PIPE, which also adds DPX, and any scan of the set meets IMAGE2 first.
	 */
	public static final DemuxerFormat IMAGE2 = register("libav Image2", "image2", ContainerFormat.JPEG, ContainerFormat.PNG,
			ContainerFormat.GIF); 
	public static final DemuxerFormat IMAGE2PIPE = register("libav Image2Pipe", "image2pipe", ContainerFormat.JPEG, ContainerFormat.PNG,
			ContainerFormat.GIF, ContainerFormat.DPX); 
	public static final DemuxerFormat MP3 = register("libav MP3", "mp3", ContainerFormat.MP3); 
	public static final DemuxerFormat FLAC = register("libav FLAC", "flac", ContainerFormat.FLAC); 
	public static final DemuxerFormat WAV = register("libav WAV", "wav", ContainerFormat.WAV); 
	public static final DemuxerFormat OGG = register("libogg OGG", "ogg", ContainerFormat.OGG); 
	public static final DemuxerFormat AIFF = register("libav AIFF", "aiff", ContainerFormat.AIFF); 
	public static final DemuxerFormat AC3 = register("libav AC-3", "ac3", ContainerFormat.AC3); 
	public static final DemuxerFormat AAC = register("libav AAC", "aac", ContainerFormat.AAC); 
	public static final DemuxerFormat ASF = register("libav ASF", "asf", ContainerFormat.ASF); 
	public static final DemuxerFormat R3D = register("libav R3D", "r3d", ContainerFormat.R3D); 
	public static final DemuxerFormat CAF = register("libav CAF", "caf", ContainerFormat.CAF); 
	
	/**
	 * The varargs parameter named ffmpegNames holds ContainerFormat values and is passed as it is
	 * to the DemuxerFormat constructor.
	 */
	private static DemuxerFormat register(String friendlyName, String formatName, ContainerFormat... ffmpegNames) {
		DemuxerFormat format = new DemuxerFormat(friendlyName, formatName, ffmpegNames);
		REGISTERED_FORMATS.add(format);
		return format;
	}
	
	/**
	 * Returns a read-only view; its contents are fixed once class initialization has run every
	 * register call.
	 */
	public static Set<DemuxerFormat> getAll() {
		return Collections.unmodifiableSet(REGISTERED_FORMATS);
	}
	
	/**
	 * Matching is an exact, case-sensitive equals on each entry's getName(), in declaration order.
	 */
	public static DemuxerFormat findByName(String name) {
		return CollectionUtils.find(REGISTERED_FORMATS, new FormatNamePredicate(name));
	}
	
	
}
