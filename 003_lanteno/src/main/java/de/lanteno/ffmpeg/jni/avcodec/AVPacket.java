package de.lanteno.ffmpeg.jni.avcodec;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.packet.SideData;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;

/**
 * Java view of the native AVPacket; each accessor pair reads or writes one field of the native
 * struct in place.
 */
@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVPacket extends Struct<AVPacket>
{
    public native Pointer<AVBufferRef> buf();

    public native void buf(Pointer<AVBufferRef> buf);

    public native Pointer<Byte> data();

    public native void data(@NativeAlias(name = "uint8_t*") Pointer<Byte> data);

    public native int size();

    public native void size(int size);

    public native long pts();

    public native void pts(@NativeAlias(name = "int64_t") long pts);

    public native long dts();

    public native void dts(@NativeAlias(name = "int64_t") long dts);

    public native int stream_index();

    public native void stream_index(int stream_index);

    public native int duration();

    public native void duration(int duration);

    public native long pos();

    public native void pos(long pos);

    public native int flags();

    public native void flags(int flags);

    public native Pointer<AVPacketSideData> side_data();

    public native void side_data(Pointer<AVPacketSideData> side_data);

    public native int side_data_elems();

    public native void side_data_elems(int side_data_elems);

    @NativeOnly
    private static native long SIZEOF();

    /**
     * The packet contains a keyframe.
     */
    @NativeFunction
    private static native int AV_PKT_FLAG_KEY();

    /**
     * The packet content is corrupted
     */
    @NativeFunction
    private static native int AV_PKT_FLAG_CORRUPT();

    /**
     * Resolved once at class initialisation from the native side, so flag tests below use the
     * library's own bit values.
     */
    public static final long SIZEOF = SIZEOF();
    public static final int AV_PKT_FLAG_KEY = AV_PKT_FLAG_KEY();
    public static final int AV_PKT_FLAG_CORRUPT = AV_PKT_FLAG_CORRUPT();

    protected AVPacket(long address)
    {
        super(address);
    }

    /**
     * Allocate an AVPacket and set its fields to default values.  The resulting
     * struct must be freed using av_packet_free().
     *
     * @return An AVPacket filled with default values.
     *
     * @note this only allocates the AVPacket itself, not the data buffers. Those
     * must be allocated through other means such as av_new_packet.
     */
    public static AVPacket allocAndInit()
    {
        // The caller owns the returned packet and must release it with free(); unref() alone only
        // clears the contents.
        Pointer<AVPacket> ptr = AVCodecLib.av_packet_alloc();
        AVCodecLib.av_init_packet(ptr);
        return ptr.get();
    }

    /**
     * Setup a new reference to the data described by this packet
     *
     * If this packet is reference-counted, setup dst as a new reference to the
     * buffer in this packet. Otherwise allocate a new buffer in dst and copy the
     * data from this packet into it.
     *
     * All the other fields are copied from this packet.
     *
     * @param dst Destination packet
     *
     * @return the destination packet
     */
    public AVPacket ref(AVPacket dst)
    {
        // Destination comes first, matching the native argument order; swapping them would
        // overwrite this packet.
        AVCodecLib.av_packet_ref(dst.ptr, ptr);
        return dst;
    }

    /**
     * Wipe the packet.
     *
     * Unreference the buffer referenced by the packet and reset the
     * remaining packet fields to their default values.
     */
    public void unref()
    {
        AVCodecLib.av_packet_unref(this.ptr);
    }

    /**
     * Free the packet, if the packet is reference counted, it will be
     * unreferenced first.
     *
     */
    public void free()
    {
        // av_packet_free takes a pointer to the packet pointer, so a one-slot temporary holds
        // this.ptr. The slot is released in finally even if the free call throws. This packet must
        // not be used afterwards.
        PPointer<AVPacket> pptr = STDLib.calloc(1, Library.pointerSize).asPPointer(AVPacket.class);
        try
        {
            pptr.setPointer(this.ptr);
            AVCodecLib.av_packet_free(pptr);
        }
        finally
        {
            STDLib.release(pptr);
        }
    }

    private void addSideData(SideData sideData)
    {
        AVCodecLib.av_packet_add_side_data(ptr, sideData.getType(), sideData.toBytePointer(), sideData.getSize());
    }

    /**
     * Timestamps and duration are read as ticks of the track's stream timebase.
     */
    public Source toPacket(Track track)
    {
        long ptsRaw = this.pts();
        long dtsRaw = this.dts();
        int duration = this.duration();

        PacketBuilder pb = new PacketBuilder();
        // noPtsValue marks an unset timestamp, so pts stays unset in the builder.
        if (ptsRaw != AVUtilLib.noPtsValue)
        {
            pb.setPts(RationalTime.of(ptsRaw, track.getTimeBase()));
        }
        if (dtsRaw != AVUtilLib.noPtsValue)
        {
            pb.setDts(RationalTime.of(dtsRaw, track.getTimeBase()));
        }
        // A zero or negative duration is treated as unknown and left unset.
        if (duration > 0)
        {
            pb.setDuration(RationalTime.of(duration, track.getTimeBase()));
        }

        pb.setOffset(this.pos());

        int flags = this.flags();
        pb.setKeyFrame((flags & AV_PKT_FLAG_KEY) != 0);

        int sideDataCount = this.side_data_elems();
        Pointer<AVPacketSideData> sideDataPtr = this.side_data();
        // Each entry is turned into a Java SideData through toPacketSideData, one extension per
        // element.
        for (int i = 0; i < sideDataCount; i++)
        {
            AVPacketSideData sideData = sideDataPtr.get(i);
            pb.addExtension(SideData.class, sideData.toPacketSideData());
        }

        return pb.build();
    }

    /**
     * The program's form of {@link #toPacket(Track)}: timestamps and duration are read as ticks
     * of the stream's time base (getLanguage) into a Sample.
     */
    public Sample toPacket(Stream2 stream2)
    {
        final de.lanteno.media.av.container.impl.PacketBuilder packetBuilder = new de.lanteno.media.av.container.impl.PacketBuilder();
        if (this.pts() != AVUtilLib.noPtsValue)
        {
            packetBuilder.setPts(TimeValue.of(this.pts(), stream2.getTimeBase()));
        }
        if (this.dts() != AVUtilLib.noPtsValue)
        {
            packetBuilder.setDts(TimeValue.of(this.dts(), stream2.getTimeBase()));
        }
        if (this.duration() > 0)
        {
            packetBuilder.setDuration(TimeValue.of(this.duration(), stream2.getTimeBase()));
        }
        packetBuilder.setOffset(this.pos());
        packetBuilder.setKeyFrame((this.flags() & AV_PKT_FLAG_KEY) != 0);
        final Pointer<AVPacketSideData> sideData = this.side_data();
        for (int i = 0; i < this.side_data_elems(); ++i)
        {
            packetBuilder.addExtensionType(SideData.class, sideData.get(i).toPacketSideData());
        }
        return packetBuilder.build();
    }

    public static AVPacket allocFromMediaBuffer(MediaBuffer frame, Track track)
    {
        return allocFromMediaBuffer(frame, track.getIndex(), track.getTimeBase());
    }

    public static AVPacket allocFromMediaBuffer(MediaBuffer frame, AVStream stream)
    {
        return allocFromMediaBuffer(frame, stream.index(), TimeBase.of(stream.time_base().toRational()));
    }

    /**
     * The frame must carry side data and exactly one buffer, or IllegalArgumentException is
     * thrown. Both buf and data refer to buffer 0, and size is its limit.
     */
    @SuppressWarnings("ConstantConditions")
    public static AVPacket allocFromMediaBuffer(MediaBuffer frame,
                                                int streamIndex,
                                                TimeBase streamTimebase)
    {
        AVPacket packet = AVPacket.allocAndInit();

        Preconditions.checkArgument(FlowControl.hasSideData(frame), "Not a data buffer");

        ByteBuffer[] buffers = frame.getBuffers();
        Preconditions.checkArgument(buffers.length == 1);
        int bufferSize = buffers[0].limit();
        BytePointer mediaBytes = Pointer.fromByteBuffer(buffers[0]);

        Pointer<AVBufferRef> bufferRef = AVBufferRef.fromMediaBuffer(frame, 0).ptr;

        packet.buf(bufferRef);
        packet.data(mediaBytes);
        packet.size(bufferSize);
        packet.stream_index(streamIndex);

        Codec2 codec = frame.getMetadata(Track.class).getCodec();

        // raw frames carry no packet metadata; their timing comes from the frame itself
        final boolean isRaw = Codec2.RAW_VIDEO.equals(codec);
        // Raw frames take their timing from the frame, so no Source is looked up and source stays
        // null on that path.
        Source source = isRaw ? null : frame.getMetadata(Source.class);

        // Raw and audio packets are always flagged as keyframes. Other packets get the flag only
        // when their Source reports isDefault().
        if (isRaw || frame.getMediaType() == MediaType.AUDIO)
        {
            packet.flags(packet.flags() | AV_PKT_FLAG_KEY);
        }
        else if (source.isKeyFrame())
        {
            packet.flags(packet.flags() | AV_PKT_FLAG_KEY);
        }

        // For raw frames pts and dts are both the frame timestamp.
        RationalTime dts = isRaw ? RationalTime.of(frame.getPts()) : source.getDts();
        RationalTime pts = isRaw ? RationalTime.of(frame.getPts()) : source.getPts();

        // Non-finite times are written as noPtsValue. Example: 2 s in a 1/90000 timebase gives
        // 180000 ticks.
        packet.pts(pts.isFinite() ? pts.convertTo(streamTimebase).ticks : AVUtilLib.noPtsValue);
        packet.dts(dts.isFinite() ? dts.convertTo(streamTimebase).ticks : AVUtilLib.noPtsValue);

        RationalTime duration = isRaw ? RationalTime.of(frame.getDuration()) : source.getDuration();
        // A max-time duration means unknown, so the native field keeps its default.
        if (!duration.isMaxTime())
        {
            packet.duration((int) duration.convertTo(streamTimebase).ticks);
        }

        // Only non-raw frames have a Source, so side data is attached only on that path.
        if (!isRaw)
        {
            Source finalSource = source;
            finalSource.getExtensions(SideData.class)
                    .forEach(packet::addSideData);
        }

        return packet;
    }

    /**
     * The program's form of {@link #allocFromMediaBuffer(MediaBuffer, Track)}: timing and the key-frame flag come
     * from the buffer's Sample; a raw video buffer (no Sample) is a key frame timed by the buffer itself.
     */
    public static AVPacket allocFromMediaBuffer(MediaBuffer mediaBuffer, Stream2 stream2)
    {
        AVPacket pkt = AVPacket.allocAndInit();
        Preconditions.checkArgument(FlowControl.hasSideData(mediaBuffer), "Not a data buffer");
        ByteBuffer[] mediaBuffers = mediaBuffer.getBuffers();
        Preconditions.checkArgument(mediaBuffers.length == 1);
        pkt.buf(AVBufferRef.fromMediaBuffer(mediaBuffer, 0).ptr);
        pkt.data(Pointer.fromByteBuffer(mediaBuffers[0]));
        pkt.size(mediaBuffers[0].limit());
        pkt.stream_index(stream2.getTrackId());
        TimeBase timeBase = stream2.getTimeBase();

        boolean isRaw = Codec2.RAW_VIDEO.equals(mediaBuffer.getMetadata(Stream2.class).getCodecType());
        Sample packet = isRaw ? null : mediaBuffer.getMetadata(Sample.class);
        if (isRaw || mediaBuffer.getMediaType() == MediaType.AUDIO || packet.isKeyFrame())
        {
            pkt.flags(pkt.flags() | AV_PKT_FLAG_KEY);
        }
        TimeValue dts = isRaw ? mediaBuffer.getPts() : packet.getDecodeTime();
        TimeValue pts = isRaw ? mediaBuffer.getPts() : packet.getPresentationTime();
        pkt.pts(pts.isFinite() ? pts.convertTo(timeBase).ticks : AVUtilLib.noPtsValue);
        pkt.dts(dts.isFinite() ? dts.convertTo(timeBase).ticks : AVUtilLib.noPtsValue);
        TimeValue duration = isRaw ? mediaBuffer.getDuration() : packet.getDurationValue();
        if (!duration.isIndefinite())
        {
            pkt.duration((int) duration.convertTo(timeBase).ticks);
        }
        return pkt;
    }
}
