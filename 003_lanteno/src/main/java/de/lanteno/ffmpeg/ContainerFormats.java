/*
 * Holds the fixed list of ffmpeg container formats, registered into an insertion-ordered set as
 * the class initializes. Each entry is a MediaOption built from two strings, a ContainerFormat
 * type and the library name. Some entries also list the codecs they accept, or extra aliases.
 * getFormats exposes the set read-only, and findByName and findByType search it by display name or
 * by type.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaOptionBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContainerFormats {

   /**
    * Passed to every format builder below. Being a compile-time constant, it is set before any
    * other static field initializes.
    */
   public static final String libraryName = "ffmpeg libavformat";

   /**
    * Has to be initialized before the format constants, because register runs during their static
    * initialization in textual order.
    */
   private static final Set<MediaOption> formats = new LinkedHashSet<>();

   /**
    * Builds the option, adds it to the set and returns that same instance for the public constant.
    */
   private static MediaOption register(MediaOptionBuilder builder) {
      MediaOption format = builder.build();
      formats.add(format);
      return format;
   }

   /**
    * Read-only view of the registered formats in registration order; changes through it throw
    * UnsupportedOperationException.
    */
   public static Set<MediaOption> getFormats() {
      return Collections.unmodifiableSet(formats);
   }

   // A set of container formats.
   public static final MediaOption mp4Format = register(new MediaOptionBuilder("libav MP4", "mp4", ContainerFormat.MP4, libraryName).setOptions(Codec2.MPEG4, Codec2.H264, Codec2.HEVC, Codec2.MPEG2, Codec2.MJPEG, Codec2.JPEG2000, Codec2.VC1, Codec2.AV1, Codec2.VP9, Codec2.AAC, Codec2.MP3, Codec2.MP2, Codec2.AC3, Codec2.EAC3, Codec2.OPUS, Codec2.VORBIS, Codec2.MPEG4_TIMED_TEXT, Codec2.TIMECODE));
   public static final MediaOption mpegFormat = register(new MediaOptionBuilder("libav MPEG", "mpeg", ContainerFormat.MPEG_PS, libraryName));
   /**
    * Shares the MPEG_PS type with mpegFormat and also carries the aliases vob and mpg.
    */
   public static final MediaOption dvdFormat = register(new MediaOptionBuilder("libav DVD", "dvd", ContainerFormat.MPEG_PS, libraryName).setAliases("vob", "mpg"));
   public static final MediaOption asfFormat = register(new MediaOptionBuilder("libav ASF", "asf", ContainerFormat.ASF, libraryName));
   public static final MediaOption flvFormat = register(new MediaOptionBuilder("libav FLV", "flv", ContainerFormat.FLV, libraryName).setOptions(Codec2.FLV, Codec2.VP6, Codec2.MP3, Codec2.PCM_U8, Codec2.PCM_S16_BE, Codec2.PCM_S16_LE, Codec2.AAC));
   public static final MediaOption movFormat = register(new MediaOptionBuilder("libav Mov", "mov", ContainerFormat.MOV, libraryName).setOptions(Codec2.MPEG2, Codec2.MPEG4, Codec2.JPG, Codec2.H264, Codec2.HEVC, Codec2.AAC, Codec2.DNXHD, Codec2.PRORES, Codec2.FFV1, Codec2.HAP, Codec2.QTRLE, Codec2.DV, Codec2.CFHD, Codec2.V210, Codec2.MP2, Codec2.MP3, Codec2.AAC, Codec2.PCM_U8, Codec2.PCM_S32_LE, Codec2.PCM_S16_LE, Codec2.PCM_S16_BE, Codec2.PCM_S24_LE, Codec2.PCM_S24_BE, Codec2.PCM_S32_BE, Codec2.PCM_S32_BE, Codec2.PCM_F32_BE, Codec2.PCM_F64_LE, Codec2.PCM_F64_BE, Codec2.PCM_MULAW, Codec2.PCM_ALAW, Codec2.ALAC, Codec2.AMR_NB, Codec2.TIMECODE));
   /**
    * Three entries share the MXF type and differ only by format name and codec list, so findByType
    * has to return just one of them.
    */
   public static final MediaOption mxfFormat = register(new MediaOptionBuilder("libav MXF", "mxf", ContainerFormat.MXF, libraryName).setOptions(Codec2.PRORES, Codec2.MPEG2, Codec2.H264, Codec2.DV, Codec2.MPEG4, Codec2.JPEG2000, Codec2.PCM_S24_LE, Codec2.PCM_S16_LE, Codec2.PCM_ALAW, Codec2.MP2, Codec2.DNXHD));
   public static final MediaOption mxfD10Format = register(new MediaOptionBuilder("libav MXF D10", "mxf_d10", ContainerFormat.MXF, libraryName).setOptions(Codec2.MPEG2, Codec2.PCM_S16_LE, Codec2.PCM_S24_LE));
   public static final MediaOption mxfOpAtomFormat = register(new MediaOptionBuilder("libav MXF OP-Atom", "mxf_opatom", ContainerFormat.MXF, libraryName));
   public static final MediaOption matroskaFormat = register(new MediaOptionBuilder("libav Matroska", "matroska", ContainerFormat.MATROSKA, libraryName));
   public static final MediaOption nutFormat = register(new MediaOptionBuilder("libav NUT", "nut", ContainerFormat.NUT, libraryName));
   public static final MediaOption webmFormat = register(new MediaOptionBuilder("libav WebM", "webm", ContainerFormat.WEBM, libraryName).setOptions(Codec2.VP8, Codec2.VP9, Codec2.VORBIS, Codec2.OPUS));
   public static final MediaOption mpegTsFormat = register(new MediaOptionBuilder("libav MPEG-TS", "mpegts", ContainerFormat.MPEG_TS, libraryName));
   /**
    * Uses the MPEG_TS type like mpegTsFormat, but its option list names only H264.
    */
   public static final MediaOption hlsFormat = register(new MediaOptionBuilder("libav HLS", "hls", ContainerFormat.MPEG_TS, libraryName).setOptions(Codec2.H264));
   public static final MediaOption dvFormat = register(new MediaOptionBuilder("libav DV Video", "dv", ContainerFormat.DV, libraryName));
   public static final MediaOption mpeg2VideoFormat = register(new MediaOptionBuilder("libav MPEG-2 Video", "mpeg2video", ContainerFormat.M2V, libraryName));
   public static final MediaOption aviFormat = register(new MediaOptionBuilder("libav AVI", "avi", ContainerFormat.AVI, libraryName));
   public static final MediaOption wavFormat = register(new MediaOptionBuilder("libav WAV", "wav", ContainerFormat.WAV, libraryName));
   public static final MediaOption aiffFormat = register(new MediaOptionBuilder("libav AIFF", "aiff", ContainerFormat.AIFF, libraryName));
   public static final MediaOption ac3Format = register(new MediaOptionBuilder("libav AC-3", "ac3", ContainerFormat.AC3, libraryName));
   public static final MediaOption mp3Format = register(new MediaOptionBuilder("libav MP3", "mp3", ContainerFormat.MP3, libraryName));
   public static final MediaOption mp2Format = register(new MediaOptionBuilder("libav MP2", "mp2", ContainerFormat.MP2, libraryName));
   public static final MediaOption oggFormat = register(new MediaOptionBuilder("libav OGG", "ogg", ContainerFormat.OGG, libraryName));
   public static final MediaOption cafFormat = register(new MediaOptionBuilder("libav CAF", "caf", ContainerFormat.CAF, libraryName));

   /**
    * Matches on the exact, case-sensitive display name with String.equals. The search itself is
    * delegated to IterableUtils.find over the backing set, in registration order.
    */
   public static MediaOption findByName(final String name) {
      Predicate<MediaOption> predicate = new Predicate<MediaOption>() {
         @Override
         public boolean apply(MediaOption input) {
            return input.getDisplayName().equals(name);
         }
      };
      return IterableUtils.find(formats, predicate);
   }

   /**
    * Matches on the ContainerFormat type. MPEG_PS, MXF and MPEG_TS each belong to several entries,
    * and for those types mpegFormat, mxfFormat and mpegTsFormat reach IterableUtils.find first.
    */
   public static MediaOption findByType(final ContainerFormat containerFormat) {
      Predicate<MediaOption> predicate = new Predicate<MediaOption>() {
         @Override
         public boolean apply(MediaOption input) {
            return input.getType().equals(containerFormat);
         }
      };
      return IterableUtils.find(formats, predicate);
   }
}
