package de.lanteno.ffmpeg.pipeline.demux;

import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.InputSource2;
import de.lanteno.jni.PPointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Index for media sources (MediaSource).
 */
public class MediaIndex implements InputSource2 {

    private final InputSource2 source;
    private final RationalTime range;
    private final List<StreamIndex> streams;

    protected MediaIndex(InputSource2 source, RationalTime range, List<StreamIndex> streams) {
        this.source = source;
        this.range = range;
        this.streams = streams;
    }

    /**
     * Builds a {@link MediaIndex} for the given stream
     */
    public static MediaIndex open(InputSource2 source) {
        var streams = scanStreams(source);
        return new MediaIndex(source, computeRange(streams), streams);
    }

    public static MediaIndex openWithStreams(InputSource2 source, List<StreamIndex> streams) {
        return new MediaIndex(source, computeRange(streams), streams);
    }

    /**
     * Returns the duration of the whole media
     */
    public RationalTime getRange() {
        return range;
    }

    /**
     * Returns the indexes of the streams of this source
     */
    public List<StreamIndex> getStreams() {
        return streams;
    }

    @Override
    public InputStream openStream() {
        return source.openStream();
    }

    @Override
    public ReadableByteChannel openChannel() {
        return source.openChannel();
    }

    /**
     * Reads the streams of the given format context.
     * @param pFormatContext
     * @param nb Number of streams
     * @return one stream per array entry
     */
    private static AVStream[] readStreams(AVFormatContext pFormatContext, int nb) {
        var streams = new AVStream[nb];
        final PPointer streamsPtr = pFormatContext.streams();
        for (int i = 0; i < streams.length; i++) {
            // Element i of the context's native stream array. nb must not exceed the context's
            // stream count.
            streams[i] = (AVStream) streamsPtr.getPointerAt(i).get();
        }
        return streams;
    }

    /**
     * Creates an union from the given {@link StreamIndex} list.
     * The smallest start timestamp of all streams gets subtracted
     * from the greatest end timestamp of all streams to compute
     * the range of the whole media.
     */
    protected static RationalTime computeRange(List<StreamIndex> streams) {
        // Example: stream A has timebase 1/1000, start 0 and duration 5000 (0 s to 5 s). Stream B
        // has timebase 1/90000, start 9000 and duration 900000 (0.1 s to 10.1 s). The range is
        // 10.1 s − 0 s = 10.1 s, so start and end can come from different streams and timebases.
        RationalTime start = null, end = null;

        for (StreamIndex stream : streams) {
            final TimeBase2 tb2 = stream.timeBase();

            TimeBase timebase = TimeBase.of(tb2.numerator(), tb2.denominator());
            RationalTime streamStart = RationalTime.of(stream.startTime(), timebase);
            RationalTime streamEnd = RationalTime.of(stream.startTime() + stream.duration(), timebase);

            if (start == null || streamStart.isBefore(start)) {
                start = streamStart;
            }

            if (end == null || streamEnd.isAfter(end)) {
                end = streamEnd;
            }
        }

        // Both are set on the first iteration, so a null end means the list was empty, and start
        // is non-null whenever end is.
        if (end == null) {
            // No streams: there is no valid timebase
            return RationalTime.INVALID;
        } else {
            return end.minus(start);
        }
    }

    /**
     * Scans all packets of the media without decoding for key frames and
     * timing information
     */
    protected static List<StreamIndex> scanStreams(InputSource2 source) {

        // Open source
        ReadableByteChannel channel = source.openChannel();

        // TODO FIXME Close FormatInputContext!
        AVFormatContext fmtCtx = AVFormatContext.alloc_context();
        // The second argument is the read buffer size: 32 KiB.
        fmtCtx.open_input(channel, (int) ByteUnit.KIBIBYTES.toBytes(32), null, null);

        // Find stream info
        fmtCtx.find_stream_info(null);

        // Read input
        int nb = fmtCtx.nb_streams();

        AVStream[] streams = readStreams(fmtCtx, nb);

        // Allocate structures
        long[] startTimes = new long[nb];
        IntRational[] timeBases = new IntRational[nb];

        for (int i = 0; i < streams.length; ++i) {
            startTimes[i] = streams[i].start_time();
            timeBases[i] = streams[i].time_base().toRational();
        }

        long[] durations = new long[nb];
        Map<Integer, List<KeyFrame>> keyFrameMap = new HashMap<>();

        // Get packets
        AVPacket packet = AVPacket.allocAndInit();
        // Any negative result ends the scan, so a read error is treated like end of input.
        while (fmtCtx.read_frame_buffered(packet) >= 0) {
            int streamIndex = packet.stream_index();
            // The duration is the sum of packet durations, so packets reporting 0 add nothing.
            durations[streamIndex] += packet.duration();

            final AVMediaType type = streams[streamIndex].codecpar().get().codec_type();
            // An entry is created for every stream that has at least one packet, so non-video
            // streams get an empty list. A stream with no packets gets null from the map below.
            final List<KeyFrame> streamKeyFrames = keyFrameMap.computeIfAbsent(streamIndex, (k) -> new ArrayList<>());

            if (type == AVMediaType.AVMEDIA_TYPE_VIDEO && (packet.flags() & AVPacket.AV_PKT_FLAG_KEY) != 0) {
                streamKeyFrames.add(new KeyFrame(packet.pos(), packet.dts(), packet.pts()));
            }

            // Releases the packet payload so the same packet can be reused on the next read. The
            // packet itself is freed once, after the loop.
            packet.unref();
        }

        packet.free();

        List<StreamIndex> result = new ArrayList<>();
        for (int i = 0; i < streams.length; i++) {
            final IntRational tb = Objects.requireNonNull(timeBases[i]);
            result.add(new StreamIndex(i, new TimeBase2(tb.getNumerator(), tb.getDenominator()), startTimes[i], durations[i], keyFrameMap.get(i)));
        }

        return result;
    }

}
