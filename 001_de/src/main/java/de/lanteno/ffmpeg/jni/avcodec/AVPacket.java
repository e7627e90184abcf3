/*
 * Wraps a native AVPacket, giving field accessors, lifecycle helpers and conversions to and from
 * the library's Sample and MediaBuffer types. A packet is made with allocAndInit or
 * allocFromMediaBuffer and released with free, while unref only drops its data references so the
 * struct can be reused. toPacket reads timestamps, the key flag and side data into a Sample
 * through PacketBuilder. allocFromMediaBuffer goes the other way: it points a new packet at a
 * MediaBuffer's single ByteBuffer and converts its timing into the target time base.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.sidedata.PacketSideData;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;

@Include(value = "libavcodec/avcodec.h")
public class AVPacket extends Struct<AVPacket>
{
  @SizeOf
  private static native long SIZEOF();

  @Constant
  private static native int AV_PKT_FLAG_KEY();

  @Constant
  private static native int AV_PKT_FLAG_CORRUPT();

  public static final long SIZEOF = SIZEOF();

  /**
   * Bit values within flags(), read from the native macros at class initialization.
   */
  public static final int AV_PKT_FLAG_KEY = AV_PKT_FLAG_KEY();
  public static final int AV_PKT_FLAG_CORRUPT = AV_PKT_FLAG_CORRUPT();

  protected AVPacket(long peer)
  {
    super(peer);
  }

  /**
   * Calls av_packet_alloc and then av_init_packet, and returns the struct wrapper; the caller must
   * release it with free().
   */
  public static AVPacket allocAndInit()
  {
    Pointer<AVPacket> ptr = AVCodecLib.av_packet_alloc();
    AVCodecLib.av_init_packet(ptr);

    return ptr.get();
  }

  /**
   * av_packet_ref takes (destination, source), so the argument receives a new reference to this
   * packet's data and is returned.
   */
  public AVPacket ref(AVPacket src)
  {
    AVCodecLib.av_packet_ref(src.ptr, ptr);

    return src;
  }

  /**
   * Drops the data references and resets fields, but the struct stays allocated.
   */
  public void unref()
  {
    AVCodecLib.av_packet_unref(ptr);
  }

  /**
   * av_packet_free needs the address of the pointer, so one pointer-sized slot is calloc'd to hold
   * it and is freed in finally; this wrapper must not be used afterwards.
   */
  public void free()
  {
    PPointer<AVPacket> ppkt = STDLib.calloc(1L, Library.pointerSize).asPPointer(AVPacket.class);

    try
    {
      ppkt.set(ptr);

      AVCodecLib.av_packet_free(ppkt);
    }
    finally
    {
      STDLib.free(ppkt);
    }
  }

  private void addSideData(PacketSideData packetSideData)
  {
    AVCodecLib.av_packet_add_side_data(ptr,
                                       packetSideData.getType(),
                                       packetSideData.toBytePointer(),
                                       packetSideData.getSize());
  }

  public native Pointer<AVBufferRef> buf();

  public native void buf(Pointer<AVBufferRef> value);

  public native Pointer<Byte> data();

  public native void data(@CType(value = "uint8_t*") Pointer<Byte> value);

  public native int size();

  public native void size(int value);

  public native long pts();

  public native void pts(@CType(value = "int64_t") long value);

  public native long dts();

  public native void dts(@CType(value = "int64_t") long value);

  public native int stream_index();

  public native void stream_index(int value);

  public native int duration();

  public native void duration(int value);

  public native long pos();

  public native void pos(long value);

  public native int flags();

  public native void flags(int value);

  public native Pointer<AVPacketSideData> side_data();

  public native void side_data(Pointer<AVPacketSideData> value);

  public native int side_data_elems();
  public native void side_data_elems(int value);

  /**
   * All times are read in the stream's time base; AV_NOPTS values and a duration of 0 or less
   * leave the builder field unset. For example, pts 9000 with time base 1/90000 becomes 0.1 s.
   */
  public Sample toPacket(Stream2 stream2)
  {
    final long pts = this.pts();
    final long dts = this.dts();
    final int duration = this.duration();

    final PacketBuilder packetBuilder = new PacketBuilder();

    if (pts != AVUtilLib.noPtsValue)
    {
      packetBuilder.setPts(TimeValue.of(pts, stream2.getTimeBase()));
    }

    if (dts != AVUtilLib.noPtsValue)
    {
      packetBuilder.setDts(TimeValue.of(dts, stream2.getTimeBase()));
    }

    if (duration > 0)
    {
      packetBuilder.setDuration(TimeValue.of(duration, stream2.getTimeBase()));
    }

    packetBuilder.setOffset(this.pos());

    packetBuilder.setKeyFrame((this.flags() & AV_PKT_FLAG_KEY) != 0);

    final int side_data_elems = this.side_data_elems();
    final Pointer<AVPacketSideData> side_data = this.side_data();

    // side_data is an array of side_data_elems structs, each copied into a PacketSideData attached
    // to the Sample.
    for (int i = 0; i < side_data_elems; ++i)
    {
      AVPacketSideData avPacketSideData = side_data.get(i);
      packetBuilder.addExtensionType(PacketSideData.class, avPacketSideData.toPacketSideData());
    }

    return packetBuilder.build();
  }

  /**
   * Takes the track id and time base from the Stream2; the overload below uses the AVStream's
   * index and time_base.
   */
  public static AVPacket allocFromMediaBuffer(MediaBuffer mediaBuffer, Stream2 stream2)
  {
    return allocFromMediaBuffer(mediaBuffer, stream2.getTrackId(), stream2.getTimeBase());
  }

  public static AVPacket allocFromMediaBuffer(MediaBuffer mediaBuffer, AVStream stream)
  {
    return allocFromMediaBuffer(mediaBuffer, stream.index(), TimeBase.of(stream.time_base().toRational()));
  }

  /**
   * The buffer must carry data and hold exactly one ByteBuffer, or IllegalArgumentException is
   * thrown.
   */
  public static AVPacket allocFromMediaBuffer(MediaBuffer mediaBuffer, int trackId, TimeBase timeBase)
  {
    AVPacket pkt = AVPacket.allocAndInit();

    Preconditions.checkArgument(FlowControl.hasData(mediaBuffer), "Not a data buffer");

    final ByteBuffer[] mediaBuffers = mediaBuffer.getBuffers();

    Preconditions.checkArgument(mediaBuffers.length == 1);

    // The size is the ByteBuffer's limit, and data points at that same buffer.
    final int payloadSize = mediaBuffers[0].limit();

    final BytePointer avPktDataRefPtr = Pointer.fromByteBuffer(mediaBuffers[0]);

    // buf holds an AVBufferRef built from the MediaBuffer's first buffer.
    final AVBufferRef avPktDataRef =
      AVBufferRef.fromMediaBuffer(mediaBuffer, 0);

    pkt.buf(avPktDataRef.ptr);
    pkt.data(avPktDataRefPtr);
    pkt.size(payloadSize);
    pkt.stream_index(trackId);

    // Bitstream buffers carry no Sample metadata, so their timing comes from the MediaBuffer
    // itself, with pts used for both pts and dts.
    final boolean isBitstream =
      Codec2.BITSTREAM.equals(mediaBuffer.getMetadata(Stream2.class).getCodecType());

    final Sample packet =
      !isBitstream
      ? mediaBuffer.getMetadata(Sample.class)
      : null;

    // isBitstream is tested first because packet is null in that case; bitstream and audio packets
    // are always marked as key frames.
    if (isBitstream || (mediaBuffer.getMediaType() == MediaType.AUDIO) || packet.isKeyFrame())
    {
      pkt.flags(pkt.flags() | AV_PKT_FLAG_KEY);
    }

    final TimeValue dts =
      isBitstream ? mediaBuffer.getPts() : packet.getDecodeTime();

    final TimeValue pts =
      isBitstream ? mediaBuffer.getPts() : packet.getPresentationTime();

    // Non-finite times become AV_NOPTS; otherwise ticks are in timeBase, so 1 s with timeBase
    // 1/1000 gives 1000.
    pkt.pts(pts.isFinite()
            ? pts.convertTo(timeBase).ticks
            : AVUtilLib.noPtsValue);

    pkt.dts(dts.isFinite()
            ? dts.convertTo(timeBase).ticks
            : AVUtilLib.noPtsValue);

    final TimeValue duration =
      isBitstream ? mediaBuffer.getDuration() : packet.getDurationValue();

    // An indefinite duration leaves the field at its initialized value; the tick count is cast to
    // int.
    if (!duration.isIndefinite())
    {
      pkt.duration((int) duration.convertTo(timeBase).ticks);
    }

    // Only Sample metadata carries side data, so bitstream packets get none.
    if (!isBitstream)
    {
      packet.unwrapAll(PacketSideData.class).forEach(pkt::addSideData);
    }

    return pkt;
  }
}
