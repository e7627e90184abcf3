/*
 * Wraps a native AVCodecParameters struct so Java code can read and write its fields, each native
 * getter/setter pair acting on the field of the same name. Objects are built around the struct's
 * native address; memory comes from AVCodecLib.avcodec_parameters_alloc and goes back through
 * safeFree. from_context, to_context and copy call the matching libavcodec function and pass its
 * result to FFmpegException.checkError, so a negative code becomes an exception. The codec tag is
 * converted between the native int and FourCC here rather than exposed raw.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVChromaLocation;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.FourCC;

@Include(value = "libavcodec/avcodec.h")
public class AVCodecParameters extends Struct<AVCodecParameters>
{
  /**
   * Struct size from the native sizeof, read once at class initialization.
   */
  @SizeOf
  private static native long SIZEOF();

  public static final long SIZEOF = SIZEOF();

  private AVCodecParameters(long peer)
  {
    super(peer);
  }

  /**
   * Fills par from the codec context's fields and returns par for chaining.
   */
  public static Pointer<AVCodecParameters> from_context(Pointer<AVCodecParameters> par, Pointer<AVCodecContext> codec)
  {
    FFmpegException.checkError(AVCodecLib.avcodec_parameters_from_context(par, codec));
    return par;
  }

  /**
   * Copies this struct's fields into codec; note the C function takes the context first.
   */
  public Pointer<AVCodecContext> to_context(Pointer<AVCodecContext> codec)
  {
    FFmpegException.checkError(AVCodecLib.avcodec_parameters_to_context(codec, ptr));
    return codec;
  }

  /**
   * Always returns null, so callers can write par = safeFree(par) to free and clear their
   * reference in one statement; null input is a no-op.
   */
  public static AVCodecParameters safeFree(AVCodecParameters obj)
  {
    if (obj == null)
    {
      return null;
    }

    return safeFree(obj.ptr);
  }

  private static AVCodecParameters safeFree(Pointer<AVCodecParameters> par)
  {
    // A zero peer is a NULL pointer, so there is nothing to free.
    if ((par == null) || (par.getPeer() == 0))
    {
      return null;
    }

    // avcodec_parameters_free needs the address of the pointer, so a one-slot holder is allocated
    // to carry it.
    PPointer<AVCodecParameters> ppar = PPointer.allocate(AVCodecParameters.class);

    ppar.set(par);

    try
    {
      AVCodecLib.avcodec_parameters_free(ppar);
    }
    finally
    {
      // Releases only the temporary slot, even if the native call throws; the struct itself was
      // freed by libavcodec.
      STDLib.free(ppar);
    }

    return null;
  }

  /**
   * Copies this struct into an already allocated dst, whose previous contents are released and
   * replaced.
   */
  public Pointer<AVCodecParameters> copy(Pointer<AVCodecParameters> dst)
  {
    FFmpegException.checkError(AVCodecLib.avcodec_parameters_copy(dst, ptr));

    return dst;
  }

  public native AVMediaType codec_type();
  public native void codec_type(AVMediaType value);

  public native AVCodecID codec_id();
  public native void codec_id(AVCodecID value);

  /**
   * A zero tag means unset and maps to null; otherwise the int is turned into a FourCC and
   * byte-swapped, mirroring the swap done on write.
   */
  public FourCC codec_tag()
  {
    final int codecTagValue = codec_tag0();

    return (codecTagValue != 0)
      ? FourCC.fromInt(codecTagValue).byteSwapped()
      : null
      ;
  }

  /**
   * null writes 0, matching the getter's treatment of 0 as no tag.
   */
  public void codec_tag(FourCC codec_tag)
  {
    codec_tag0((codec_tag != null) ? codec_tag.byteSwapped().getCode() : 0);
  }

  /**
   * Raw int accessors for the C field codec_tag, kept private so callers go through the FourCC
   * conversion.
   */
  @NativeName(value = "codec_tag")
  private native int codec_tag0();
  @NativeName(value = "codec_tag")
  private native void codec_tag0(int value);

  /**
   * extradata_size holds the byte count of extradata; setting either one leaves the other
   * unchanged.
   */
  public native BytePointer extradata();
  public native void extradata(@CType(value = "uint8_t*") BytePointer value);

  public native int extradata_size();
  public native void extradata_size(int value);

  /**
   * Holds an AVPixelFormat value for video or an AVSampleFormat value for audio, depending on
   * codec_type.
   */
  public native int format();
  public native void format(int value);

  public native long bit_rate();
  public native void bit_rate(@CType(value = "int64_t") long value);

  public native int bits_per_coded_sample();
  public native void bits_per_coded_sample(int value);

  public native int bits_per_raw_sample();
  public native void bits_per_raw_sample(int value);

  public native int profile();
  public native void profile(int value);

  public native int level();
  public native void level(int value);

  public native int width();
  public native void width(int value);

  public native int height();
  public native void height(int value);

  public native AVRational sample_aspect_ratio();
  public native void sample_aspect_ratio(AVRational value);

  public native AVFieldOrder field_order();
  public native void field_order(AVFieldOrder value);

  public native AVColorRange color_range();
  public native void color_range(AVColorRange value);

  public native AVColorPrimaries color_primaries();
  public native void color_primaries(AVColorPrimaries value);

  public native AVColorTransferCharacteristic color_trc();
  public native void color_trc(AVColorTransferCharacteristic value);

  public native AVColorSpace color_space();
  public native void color_space(AVColorSpace value);

  public native AVChromaLocation chroma_location();
  public native void chroma_location(AVChromaLocation value);

  public native int video_delay();
  public native void video_delay(int value);

  /**
   * The native field is uint64_t, so layouts with the top bit set read back as negative longs.
   */
  public native long channel_layout();
  public native void channel_layout(@CType(value = "uint64_t") long value);

  public native int channels();
  public native void channels(int value);

  public native int sample_rate();
  public native void sample_rate(int value);

  public native int block_align();
  public native void block_align(int value);

  public native int frame_size();
  public native void frame_size(int value);

  public native int initial_padding();
  public native void initial_padding(int value);

  public native int trailing_padding();
  public native void trailing_padding(int value);

  public native int seek_preroll();
  public native void seek_preroll(int value);

}
