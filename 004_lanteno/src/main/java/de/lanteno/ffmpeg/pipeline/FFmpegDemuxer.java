/*
 * Opens a media source through an FFmpeg format context and turns the packets it reads into
 * pipeline packets. Each packet goes downstream through pushFlow, and next() takes them back out
 * through nextOutput. A seek request is only stored by seek(); the next call to next() carries it
 * out. It first seeks the native context, then sends skip flow-control packets to the enabled
 * streams, and may first search backwards for a key frame. The lastDts array holds the last DTS
 * for each stream and fills in missing DTS values. It is reset on every seek and flush. next()
 * relies on lastDts, which only configure() allocates, so configure() has to run once after
 * open().
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import de.lanteno.ffmpeg.jni.avcodec.AVDiscard;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.io.IOUtil;
import de.lanteno.io.MediaSource;
import de.lanteno.io.SizeUnit;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Packet;
import de.lanteno.media.av.PacketBuilder;
import de.lanteno.media.av.SeekMode;
import de.lanteno.media.av.info.AudioPacketInfo;
import de.lanteno.media.av.info.AudioStreamDescriptor;
import de.lanteno.media.av.info.MediaInfo;
import de.lanteno.media.av.info.PacketInfo;
import de.lanteno.media.av.info.StreamDescriptor;
import de.lanteno.media.av.info.VideoStreamDescriptor;
import de.lanteno.media.av.info.builder.AudioPacketInfoBuilder;
import de.lanteno.media.av.pipeline.Demuxer;
import de.lanteno.media.av.pipeline.PipelineSource;
import de.lanteno.media.av.pipeline.StreamSet;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.time.Timestamp;
import de.lanteno.util.ObjectFormat;

import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class FFmpegDemuxer extends PipelineSource implements Demuxer {

    private Logger log;

    /**
     * Built once by MetadataExtractor in the constructor; streams holds every stream of the
     * container, whether or not it was selected, and findStream and the enable/disable checks look
     * streams up in it.
     */
    private MediaInfo streamInfo;
    private ImmutableList<StreamDescriptor> streams;

    /**
     * A copy-on-write set, so streams can be enabled or disabled while isIndexActive iterates over
     * its own snapshot during reading.
     */
    private Set<StreamDescriptor> disabledStreams = new CopyOnWriteArraySet<>();
    private AVFormatContext formatContext;
    /**
     * Indexed by the native stream index; holds the last DTS read for that stream, or
     * AV_NOPTS_VALUE after a reset.
     */
    private long[] lastDts;
    /**
     * Non-null means a seek is pending; the value is in the time base of seekStream and is the
     * position actually passed to seek_file.
     */
    private Timestamp seekTarget = null;
    /**
     * The position the caller originally asked for, kept here once seekTarget has been moved to a
     * key frame or past an overshoot; seekToTarget uses it for the skip flow-control packets.
     */
    private Timestamp pendingSeekTarget = null;

    //
    // the stream that will be used for finding correct demuxing position
    // for seeking.
    private StreamDescriptor seekStream = null;
    /**
     * Opened from the source here and closed in dispose.
     */
    private ReadableByteChannel input;
    private boolean keyFrameOnly;
    private boolean configured;

    private FFmpegDemuxer(final MediaSource source) {
        log = LoggerFactory.getLogger(getClass().getName());

        // Tags every log line written while opening with the source, and the finally block always
        // removes the tag again.
        MDC.put("input", ObjectFormat.format((Object) source).toString());
        try {
            input = source.openChannel();
            formatContext = AVFormatContext.alloc_context();
            formatContext.flags(
                    AVFormatContext.AVFMT_FLAG_KEEP_SIDE_DATA);
            Map<String,String> options = new HashMap<>();
            options.put("ignore_editlist", "0");
            options.put("advanced_editlist", "0");
            // A one-slot native pointer array that receives the option dictionary; the inner
            // finally frees both the dictionary and the slot, even when open_input fails.
            PPointer pointer = PPointer.alloc(1L, AVDictionary.class);
            AVDictionary.setFromMap(pointer, options);
            try {
                // The I/O buffer is 1000 KiB, that is 1000 × 1024 = 1,024,000 bytes.
                formatContext.open_input(input, (int) SizeUnit.KIBIBYTES.toBytes(1000.0), null, pointer);
            }
            finally {
                AVDictionary.safeFree(pointer);
                STDLib.free(pointer);
            }

            streamInfo = new MetadataExtractor(source, formatContext);
            streams = ImmutableList.copyOf(streamInfo.streams());
        }
        catch (Exception ex) {
            // Releases whatever was opened before the failure, then rethrows the cause wrapped in
            // an unchecked exception.
            dispose();
            throw new RuntimeException(ex);
        }
        finally {
            MDC.remove("input");
        }
    }

    public static FFmpegDemuxer open(final MediaSource source) {
        return new FFmpegDemuxer(source);
    }

    @Override
    public void configure() {
        // A second call fails, because streams would be added to the stream set twice.
        Preconditions.checkState(!configured, "Already configured");
        configured = true;
        checkOpen();
        StreamSet set = streamSet();
        streams.stream()
                .filter(stream -> streamFilter().predicate().apply(stream))
                .forEach(set::addStream);

        // Sized by the native stream count and indexed by AVStream.index().
        lastDts = new long[formatContext.nb_streams()];

        PPointer ptr = formatContext.streams();
        for (int idx = 0; idx < formatContext.nb_streams(); idx++) {
            AVStream strm = (AVStream) ptr.get(idx).get();
            int sidx = strm.index();
            lastDts[sidx] = AVUtilLib.AV_NOPTS_VALUE;
            // Streams left out of the stream set are marked AVDISCARD_ALL so the native demuxer
            // drops them; selected streams are reset to the default discard level.
            if (!hasStream(sidx)) {
                strm.discard(AVDiscard.AVDISCARD_ALL.value());
            }
            else {
                strm.discard(AVDiscard.AVDISCARD_DEFAULT.value());
            }
        }
    }

    /**
     * Request the stream to seek to the provided target as soon as {@link #next()}
     * is called the next time.
     */
    @Override
    public final synchronized void seek(final Timestamp target) {
        Preconditions.checkNotNull(target);

        log.debug("Seek requested to {}", target);

        //
        // Enabled streams are preferred when choosing the seek stream.
        List<StreamDescriptor> selectedStreams = selectStreams(streamFilter().predicate())
                .stream()
                .sorted((o1, o2) -> Boolean.compare(isStreamEnabled(o2), isStreamEnabled(o1)))
                .collect(Collectors.toList());

        //
        // seekStream determines where we start reading from for fulfilling the
        // seek request.
        seekStream = selectedStreams.stream()
                .filter(stream -> stream instanceof VideoStreamDescriptor)
                .findFirst()
                .orElse(null);
        if (seekStream == null) {
            seekStream = selectedStreams.stream()
                    .filter(stream -> stream instanceof AudioStreamDescriptor)
                    .findFirst()
                    .orElse(null);
        }
        // With neither a video nor an audio stream selected, seeking fails here.
        Preconditions.checkNotNull(seekStream, "No seekable stream found");

        // Rescaled so that seekToTarget and findKeyFrame can pass .value straight to seek_file for
        // this stream.
        seekTarget = target.rescale(seekStream.timeBase());
    }

    @Override
    public Packet next() {
        checkOpen();
        synchronized (this) {
            // The seek happens under the same lock as seek(), so a request made while reading is
            // taken up on the following call.
            if (seekTarget != null) {
                // DTS values from before the seek must not be used to fill in missing DTS after
                // it.
                for (int idx = 0; idx < lastDts.length; idx++) {
                    lastDts[idx] = AVUtilLib.AV_NOPTS_VALUE;
                }

                Stopwatch sw = Stopwatch.createUnstarted();
                if (log.isDebugEnabled()) {
                    sw.start();
                }
                // The key-frame search runs only for a video seek stream when the media reports
                // KEY_FRAME_SEARCH. It moves seekTarget to the key frame found, and seekToTarget
                // then jumps there. Otherwise readUntil reads on to the target for video, or reads
                // a single packet for audio.
                if (seekStream instanceof VideoStreamDescriptor && SeekMode.KEY_FRAME_SEARCH.equals(streamInfo.seekMode())) {
                    findKeyFrame();
                    if (log.isDebugEnabled()) {
                        log.debug("Search keyFrame took {}", sw);
                    }

                    seekToTarget();
                }
                else {
                    readUntil(seekToTarget());
                }
            }
        }

        Packet ret;
        // Each readUntil(UNDEFINED) pushes at most one packet, or the end-of-stream flow, so this
        // loop reads packet by packet until output is available.
        while ((ret = nextOutput()) == null) {
            readUntil(Timestamp.UNDEFINED);
        }
        if (log.isTraceEnabled()) {
            log.trace("Demuxed {}, stream {}", ret, ret.get(StreamDescriptor.class));
        }
        return ret;
    }

    private synchronized void readUntil(Timestamp stopTs) {
        int ret = 0;
        AVPacket packet;
        while (true) {
            // A new AVPacket for each outer round; once the pipeline packet wraps it, onRelease
            // frees it.
            packet = AVPacket.allocAndInit();
            while (true) {
                log.trace("Reading packet");

                ret = formatContext.read_frame_buffered(packet);
                log.trace("av_read_frame returned {}", ret);
                // After end of stream, the end-of-stream flow is pushed and no packet is built.
                if (ret == AVUtilLib.AVERROR_EOF) {
                    log.debug("EOS read lastPacket");
                    //
                    // End of stream is signalled with a flow control message.
                    packet.free();
                    pushFlow(FlowControl.endOfStream(
                            newFlowBuilder()
                                    .timestamp(endTimestamp())
                                    .build()));
                    return;
                }

                // Packets from streams outside the stream set, or from disabled streams, are
                // unreferenced and the same AVPacket is used for the next read.
                if (hasStream(packet.stream_index()) && isIndexActive(packet.stream_index())) {
                    break;
                }
                log.debug("Discarding packet. Stream {} is not selected or disabled", packet.stream_index());
                packet.unref();
            }

            Pointer data = packet.data();
            int size = packet.size();
            Preconditions.checkNotNull(data, "null packet data for stream " + packet.stream_index());

            PacketBuilder builder = new PacketBuilder();
            builder.data(data.asByteBuffer(size));

            // Scans the selected streams for the one whose index matches the packet; packetDts
            // stays null if none matches, and the check below then fails.
            Iterator<StreamDescriptor> iterator = streamSet().streams().iterator();

            PacketInfo packetDts = null;
            while (iterator.hasNext()) {
                StreamDescriptor stream = iterator.next();
                if (stream.index() == packet.stream_index()) {
                    builder.put(StreamDescriptor.class, stream);

                    // Set a missing DTS to the last DTS plus duration
                    // (if possible).
                    long streamDts = packet.dts();

                    // A missing DTS is filled in only when both a previous DTS and a non-zero
                    // duration are known. For example, lastDts 1000 and duration 40 give DTS 1040.
                    // Otherwise the DTS stays AV_NOPTS_VALUE, and that value is stored as well.
                    if (streamDts == AVUtilLib.AV_NOPTS_VALUE) {
                        if (lastDts[stream.index()] != AVUtilLib.AV_NOPTS_VALUE) {
                            if (packet.duration() != 0) {
                                streamDts = lastDts[stream.index()] + packet.duration();
                                packet.dts(streamDts);
                            }
                        }
                    }

                    lastDts[stream.index()] = streamDts;

                    packetDts = packet.toPacket(stream);
                    builder.mediaType(stream.mediaType());
                    builder.timestamp(packetDts.dts());
                    builder.put(PacketInfo.class, packetDts);

                    if (stream.mediaType() == MediaType.AUDIO) {
                        AudioStreamDescriptor audioStrm = (AudioStreamDescriptor) stream;
                        AudioPacketInfoBuilder builder3 = new AudioPacketInfoBuilder();
                        long length = size;
                        // Fixed-size formats use one interleaved sample as the unit. For example,
                        // 16-bit stereo non-planar gives 2 × 2 = 4 bytes, so a 4096-byte packet
                        // has 1024 samples. A planar layout keeps 2 bytes. Formats that are not
                        // fixed size give a count of 1 for the whole packet.
                        if (audioStrm.sampleFormat().isFixedSize()) {
                            //
                            // For fixed sample sizes the sample length is
                            // computed up front.
                            length = audioStrm.sampleFormat().bitsPerSample() / 8;
                            if (!audioStrm.layout().isPlanar()) {
                                length = length * audioStrm.channels().count();
                            }
                        }
                        builder3.sampleSizes(new long[]{length});

                        builder3.sampleCount((long) (size / length));
                        builder.put(AudioPacketInfo.class, builder3.build());
                    }
                }
            }
            Preconditions.checkNotNull(packetDts, "no stream found for index " + packet.stream_index());
            // The native packet is freed when the consumer releases the pipeline packet, not here.
            builder.onRelease(packet::free);
            log.trace("Returning packet {}", packetDts);
            Packet packet2 = builder.build();
            pushFlow(packet2);
            // Normal reading returns after one pushed packet. With a stop timestamp, reading goes
            // on past audio packets and returns after the first video packet that is not skipped.
            if (Timestamp.UNDEFINED.equals(stopTs)) {
                return;
            }
            // With a stop timestamp, reading goes on until a video packet arrives.
            if (packet2.mediaType() != MediaType.VIDEO) {
                continue;
            }

            PacketInfo clock = packetDts;
            // In key-frame-only mode, non-key video packets flush the pending output and are not
            // counted toward the stop check.
            if (keyFrameOnly && !packetDts.isKeyFrame()) {
                flush();
                continue;
            }

            Timestamp clock2 = clock.dts();
            // When the video DTS has already reached the target, the seek is repeated just past
            // this packet's PTS. The original target is kept as pendingSeekTarget, so the skip
            // flows still point at it.
            if (clock2.isValid() && clock2.reaches(stopTs)) {
                flush();
                seekTarget = clock.pts().offsetBy(1L);
                pendingSeekTarget = stopTs;
                seekStream = packet2.get(StreamDescriptor.class);
                seekToTarget();
            }
            return;
        }
    }

    private Timestamp seekToTarget() {
        StreamDescriptor ls = seekStream;
        Timestamp og = pendingSeekTarget != null ? pendingSeekTarget : seekTarget;
        Timestamp nt = seekTarget;
        pendingSeekTarget = null;
        seekTarget = null;
        seekStream = null;
        log.debug("Seeking stream {} to ts {}", ls.index(), nt.value);
        // Passing Long.MIN_VALUE as the minimum and nt as both the wanted and the maximum
        // timestamp lets FFmpeg land at or before nt.
        formatContext.seek_file(ls.index(), Long.MIN_VALUE, nt.value, nt.value, 0);
        // Each enabled stream gets a skip flow-control packet for the original target og, not the
        // position nt that was sought.
        for (StreamDescriptor fi : streamsEnabledView()) {
            Packet skip = FlowControl.skip(og, fi);
            if (log.isDebugEnabled()) {
                log.debug("Adding skip flow-control for stream {}, skip target is {}", fi.label(),
                        skip.get(Timestamp.class));
            }
            pushFlow(skip);
        }
        // The return value is the stop timestamp for readUntil: nt for video, and UNDEFINED for
        // audio, so only one packet is read.
        if (ls.mediaType() == MediaType.VIDEO) {
            return nt;
        }
        return Timestamp.UNDEFINED;
    }

    /**
     * Searches the last key frame of the seek stream at or before the seek
     * target by seeking backwards in growing steps.
     */
    private void findKeyFrame() {
        // Called only from next(), which has already checked that seekStream is a video stream.
        Preconditions.checkArgument(seekStream instanceof VideoStreamDescriptor);

        VideoStreamDescriptor vsi = (VideoStreamDescriptor) seekStream;

        // The step starts at five frames at the stream's frame rate and doubles each round. The
        // search ends once its value exceeds 160.
        Timestamp backwardsFramesToStep = Timestamp.ofFrames(5L, vsi.frameRate());
        Timestamp lastTs = seekTarget;
        Timestamp seekTs = lastTs.minus(backwardsFramesToStep).rescale(seekStream.timeBase());
        Timestamp lastSeekTs = lastTs;

        //
        // search keyframe by stepping backwards. for each step we double the
        // amount of frames to step back
        while (backwardsFramesToStep.value <= 160) {
            log.debug("Stepping back {} frames, starting at DTS {}", backwardsFramesToStep.value, seekTs.value);
            formatContext.seek_file(seekStream.index(), Long.MIN_VALUE,
                    seekTs.value, seekTs.value, 0);

            Timestamp ts = null;
            int ret;
            // Both counters start at 0, so the first read of each round always passes the loop
            // condition.
            long countedPacketDTS = 0;
            long countedPacketPTS = 0;
            AVPacket packet = AVPacket.allocAndInit();
            try {
                //
                // read and inspect all packets until the initial seek position
                // to find the last keyframe before that.
                while (countedPacketDTS < lastSeekTs.value && countedPacketPTS < lastTs.value) {
                    ret = formatContext.read_frame_buffered(packet);
                    if (ret == AVUtilLib.AVERROR_EOF) {
                        break;
                    }

                    // Only packets of the seek stream that are also selected and enabled are
                    // inspected; all others are unreferenced and skipped.
                    if (packet.stream_index() != seekStream.index() || !hasStream(packet.stream_index()) || !isIndexActive(packet.stream_index())) {
                        packet.unref();
                        continue;
                    }

                    PacketInfo dpacket = packet.toPacket(findStream(packet.stream_index()));
                    if (countedPacketDTS == 0) {
                        log.debug("Searching keyFrame starting from {}", dpacket);
                    }
                    // The first key frame whose DTS is not after the original target ends the
                    // search, and its PTS becomes the new seek position.
                    if (dpacket.isKeyFrame() && !lastTs.isBefore(dpacket.dts())) {
                        log.debug("Found keyFrame at {}", dpacket);
                        ts = dpacket.pts();
                        break;
                    }
                    countedPacketDTS = dpacket.pts().value;
                    countedPacketPTS = dpacket.pts().value;

                    if (packet.stream_index() == seekStream.index()) {
                        log.debug("NextDTS/PTS: {}/{}, stopDTS: {}", countedPacketDTS, countedPacketPTS,
                                lastSeekTs.value);
                    }
                    packet.unref();
                }
            }
            finally {
                packet.free();
            }

            // The key frame becomes the seek position, and the original target moves to
            // pendingSeekTarget for the skip flows.
            if (ts != null) {
                log.debug("Returning largest found keyFrame with DTS {}", ts);
                pendingSeekTarget = seekTarget;
                seekTarget = ts;
                return;
            }

            // Before the window widens, the previous start is kept in lastSeekTs, which bounds how
            // far the next round reads.
            backwardsFramesToStep = backwardsFramesToStep.times(2.0);
            lastSeekTs = seekTs;
            seekTs = lastTs.minus(backwardsFramesToStep).rescale(seekStream.timeBase());
        }
        //
        // fallback when no key frame was found: seek to a fixed offset from
        // the target.
        pendingSeekTarget = seekTarget;
        // If no round finds a key frame, the seek position is set relative to the original target,
        // and that target moves to pendingSeekTarget.
        seekTarget = lastTs.offsetBy(50L).rescale(seekStream.timeBase());
        log.debug("No keyFrame found, using DTS {} for seeking", seekTarget);
    }

    /**
     * Searches every stream of the container, not only the selected ones, and throws if the index
     * is unknown.
     */
    private StreamDescriptor findStream(int index) {
        for (StreamDescriptor stream : streams) {
            if (stream.index() == index) {
                return stream;
            }
        }
        throw new IllegalStateException("no stream with index " + index + " available");
    }

    @Override
    public MediaInfo getStreamInfo() {
        checkOpen();
        return streamInfo;
    }

    @Override
    public void enableStream(final StreamDescriptor stream) {
        // Only streams of this container are accepted; enabling a stream that is already enabled
        // has no effect.
        Preconditions.checkArgument(streams.contains(stream));
        disabledStreams.remove(stream);
    }

    @Override
    public void disableStream(final StreamDescriptor stream) {
        Preconditions.checkArgument(streams.contains(stream));
        disabledStreams.add(stream);
    }

    @Override
    public boolean isStreamEnabled(final StreamDescriptor stream) {
        Preconditions.checkArgument(streams.contains(stream));
        return !disabledStreams.contains(stream);
    }

    /**
     * Works on native indices, because readUntil and findKeyFrame hold only the AVPacket stream
     * index.
     */
    private boolean isIndexActive(int stream_index) {
        for (StreamDescriptor stream : disabledStreams) {
            if (stream.index() == stream_index) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes effect only in readUntil while a stop timestamp is set, that is while moving to a seek
     * target.
     */
    public void setKeyFrameOnly(final boolean keyFrameOnly) {
        this.keyFrameOnly = keyFrameOnly;
    }

    @Override
    public void flush() {
        // The check lets flush run before configure, when lastDts is still null.
        if (lastDts != null) {
            for (int idx = 0; idx < lastDts.length; idx++) {
                lastDts[idx] = AVUtilLib.AV_NOPTS_VALUE;
            }
        }
        formatContext.flush_context();
        super.flush();
    }

    @Override
    public void dispose() {
        // The early return makes a second dispose a no-op, including after the constructor's own
        // cleanup.
        if (isDisposed()) {
            return;
        }
        formatContext = AVFormatContext.safe_close_input(formatContext);
        IOUtil.close(input);
        input = null;
        super.dispose();
    }

    /**
     * Checks membership in the selected stream set by native index, with a linear scan.
     */
    private boolean hasStream(int index) {
        StreamSet set = streamSet();
        for (StreamDescriptor stream : set.streams()) {
            if (index == stream.index()) {
                return true;
            }
        }
        return false;
    }
}
