/*
 * Keeps the fixed catalogue of ffmpeg video encoders and audio encoders, built once while the
 * class initializes. Each public constant is made by a builder and passed through a register
 * method that adds it to the matching insertion-ordered set, so both sets list their entries in
 * declaration order. Callers read the sets through unmodifiable views, or look an entry up by its
 * codec with findVideoCodec and findAudioCodec. Those lookups scan the views and return null when
 * nothing matches.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.VideoCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class CodecRegistry {
   /**
    * Must stay declared above the codec constants. Static fields initialize in textual order, so
    * moving it below them would leave it null when registerVideoCodec runs, and class
    * initialization would fail with a NullPointerException.
    */
   private static final Set<FfmpegCodec2> videoCodecs = new LinkedHashSet<>();
   /**
    * Returns a read-only view, not a copy: adding or removing through it throws
    * UnsupportedOperationException, while it still reflects the backing set.
    */
   public static Set<FfmpegCodec2> getVideoCodecs(){
      return Collections.unmodifiableSet(videoCodecs);
   }
   /**
    * Same ordering rule as videoCodecs: it has to be initialized before the first
    * registerAudioCodec call in the audio constants below.
    */
   private static final Set<FfmpegEncoder> audioCodecs = new LinkedHashSet<>();
   public static Set<FfmpegEncoder> getAudioCodecs() {
      return Collections.unmodifiableSet(audioCodecs);
   }

   /**
    * Each video constant is built and registered in one expression. withPixelFormats lists the
    * formats the entry accepts, and only some entries call withIntraOnly(true); the rest never set
    * that flag.
    */
   public static final FfmpegCodec2 mpeg2VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.MPEG2VIDEO, "libavcodec MPEG-2 Video").withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P).withIntraOnly(true));
   public static final FfmpegCodec2 mjpegVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.MJPEG, "libavcodec MJPEG Video").withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
   public static final FfmpegCodec2 pngVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.PNG, "libavcodec PNG Video").withPixelFormats(PixelFormat.BGRA, PixelFormat.RGBA, PixelFormat.RGB24));
   public static final FfmpegCodec2 tiffVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.TIFF, "libavcodec TIFF Video").withPixelFormats(PixelFormat.RGB24, PixelFormat.RGB48LE, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV444P));
   public static final FfmpegCodec2 x264VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.LIBX264, "libavcodec X264 Video").withPixelFormats(PixelFormat.YUV420P));
   public static final FfmpegCodec2 openH264VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.LIBOPENH264, "libavcodec OpenH264 Video").withPixelFormats(PixelFormat.YUV420P));
   public static final FfmpegCodec2 mpeg4VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.MPEG4, "libavcodec MPEG-4 Video").withPixelFormats(PixelFormat.YUV420P).withIntraOnly(true));
   public static final FfmpegCodec2 wmv2VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.WMV2, "libavcodec WMV 2 Video").withPixelFormats(PixelFormat.YUV420P));
   public static final FfmpegCodec2 flvVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.FLV, "libavcodec FLV Video").withPixelFormats(PixelFormat.YUV420P));
   public static final FfmpegCodec2 rawVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.RAWVIDEO, "libavcodec Raw Video").withPixelFormats(PixelFormat.UYVY422, PixelFormat.RGBA64BE));
   public static final FfmpegCodec2 v210VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.V210, "libavcodec V210 Video").withPixelFormats(PixelFormat.YUV422P10LE).withIntraOnly(true));
   public static final FfmpegCodec2 proresVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.PRORES, "libavcodec ProRes").withPixelFormats(PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE).withIntraOnly(true));
   public static final FfmpegCodec2 dnxhdVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.DNXHD, "libavcodec DNxHD").withPixelFormats(PixelFormat.YUV422P, PixelFormat.YUV422P10LE).withIntraOnly(true));
   public static final FfmpegCodec2 ffv1VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.FFV1, "libavcodec FFV1").withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV420P10LE, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUV420P16LE, PixelFormat.YUV422P16LE, PixelFormat.YUV444P16LE, PixelFormat.BGRA).withIntraOnly(true));
   public static final FfmpegCodec2 vp8VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.LIBVPX, "libavcodec VP8 Video").withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUVA420P));
   public static final FfmpegCodec2 vp9VideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.LIBVPX_VP9, "libavcodec VP9 Video").withPixelFormats(PixelFormat.YUV420P, PixelFormat.YUVA420P, PixelFormat.YUV444P));
   public static final FfmpegCodec2 cineformVideoCodec = registerVideoCodec(new FfmpegCodecBuilder(FfmpegCodec.CFHD, "libavcodec Cineform").withPixelFormats(PixelFormat.YUV422P10LE));

   /**
    * Most audio entries use the builder exactly as constructed; only the FAAC entry below narrows
    * its sample rates and formats.
    */
   public static final FfmpegEncoder pcm8AudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_U8, "libavcodec PCM 8"));
   public static final FfmpegEncoder pcm16LeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S16LE, "libavcodec PCM 16 le"));
   public static final FfmpegEncoder pcm16BeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S16BE, "libavcodec PCM 16 be"));
   public static final FfmpegEncoder pcm24LeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S24LE, "libavcodec PCM 24 le"));
   public static final FfmpegEncoder pcm24BeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S24BE, "libavcodec PCM 24 be"));
   public static final FfmpegEncoder pcm32LeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S32LE, "libavcodec PCM 32 le"));
   public static final FfmpegEncoder pcm32BeAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.PCM_S32BE, "libavcodec PCM 32 be"));
   public static final FfmpegEncoder aacAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.AAC, "libavcodec AAC"));
   /**
    * Restricts this encoder to AudioCodec.SUPPORTED_SAMPLE_RATES and to signed 16-bit samples; the
    * format array holds that single format.
    */
   public static final FfmpegEncoder faacAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.LIBFAAC, "libavcodec FAAC").withSupportedSampleRates(AudioCodec.SUPPORTED_SAMPLE_RATES).withSampleFormats(new SampleFormat[]{SampleFormat.SIGNED_16_BIT}));
   public static final FfmpegEncoder flacAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.FLAC, "libavcodec FLAC"));
   public static final FfmpegEncoder ac3AudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.AC3, "libavcodec AC-3"));
   public static final FfmpegEncoder wma2AudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.WMAV2, "libavcodec WMA 2 Audio"));
   public static final FfmpegEncoder mp2AudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.MP2, "libavcodec MP2 Audio"));
   public static final FfmpegEncoder mp3AudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.LIBMP3LAME, "libLAME MP3 Audio"));
   public static final FfmpegEncoder vorbisAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.VORBIS, "libavcodec Vorbis"));
   public static final FfmpegEncoder libvorbisAudioCodec = registerAudioCodec(new FfmpegEncoderBuilder(FfmpegCodec.LIBVORBIS, "libvorbis"));

   /**
    * Scans the video view in registration order and returns the first entry whose getCodec()
    * equals the argument. When none does, Iterables.find returns its null default. A null argument
    * matches nothing under the equals contract, so it also yields null.
    */
   public static FfmpegCodec2 findVideoCodec(final VideoCodec codec) {
      Predicate<FfmpegCodec2> predicate = new Predicate<FfmpegCodec2>() {
         @Override
         public boolean apply(FfmpegCodec2 input) {
            return input.getCodec().equals(codec);
         }
      };
      return Iterables.find(getVideoCodecs(), predicate, null);
   }

   /**
    * Works like findVideoCodec over the audio set. If two registered encoders report the same
    * codec, the one declared earlier wins because the set keeps insertion order.
    */
   public static FfmpegEncoder findAudioCodec(final AudioCodec codec) {
      Predicate<FfmpegEncoder> predicate = new Predicate<FfmpegEncoder>() {
         @Override
         public boolean apply(FfmpegEncoder input) {
            return input.getCodec().equals(codec);
         }
      };
      return Iterables.find(getAudioCodecs(), predicate, null);
   }

   /**
    * Creates the codec from the builder, records it and returns that same instance, so the public
    * constant and the set entry are one object. Set.add ignores an element equal to one already
    * present.
    */
   private static FfmpegCodec2 registerVideoCodec(FfmpegCodecBuilder builder) {
      FfmpegCodec2 codec = builder.createCodec();
      videoCodecs.add(codec);
      return codec;
   }

   /**
    * Audio counterpart of registerVideoCodec, using buildEncoder instead of createCodec.
    */
   private static FfmpegEncoder registerAudioCodec(FfmpegEncoderBuilder builder) {
      FfmpegEncoder codec = builder.buildEncoder();
      audioCodecs.add(codec);
      return codec;
   }
}
