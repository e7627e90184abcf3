/*
 * Demultiplexes a byte source through an FFmpeg format context and emits one media buffer per
 * packet of each stream that is both selected and not excluded. It also emits end-of-stream and
 * skip flow-control buffers. The constructor opens the input and reads the container metadata.
 * linkSelectors must then run once before produce, because it builds the per-stream DTS array and
 * sets FFmpeg's discard flags. seek only records a target. The next produce performs the seek,
 * first searching back for a keyframe for MP4 video, then calls readPacket until pollBuffer
 * returns a buffer.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import de.lanteno.content.ByteSource;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.StreamCopier;
import de.lanteno.ffmpeg.jni.avcodec.AVDiscard;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FfmpegDemuxer
        extends AVElement
        implements PipelineNode {

    /**
     * Seek state is guarded by this object's lock: seek and readPacket are synchronized, and
     * produce takes the lock while it handles a pending seek.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass().getName());

    private MediaContainer info;

    private ImmutableList<Stream2> streams;
    /**
     * Streams switched off by removeStream2. A copy-on-write set lets other threads change it
     * while readPacket and isIndexEnabled iterate over it.
     */
    private Set<Stream2> excludedStreams = new CopyOnWriteArraySet<>();
    private AVFormatContext formatContext;
    /**
     * Last DTS seen for each FFmpeg stream index, where noPtsValue means unknown. It is used to
     * fill in packets that have no DTS, and it is cleared on seek and reset.
     */
    private long[] lastDts;
    /**
     * A non-null value means the next produce must seek. It is expressed in the seek stream's time
     * base.
     */
    private TimeValue seekTarget = null;
    /**
     * The originally requested time, kept while seekTarget points earlier, for example at a
     * keyframe. previousElement uses it as the skip target.
     */
    private TimeValue pendingSeek = null;
    private Stream2 seekStream = null;
    private ReadableByteChannel input;
    private boolean dropUntilKey;
    private boolean configured;

    public static FfmpegDemuxer create(ByteSource source) {
        return new FfmpegDemuxer(source);
    }

    /**
     * Any failure disposes whatever was already opened and rethrows the error wrapped in a
     * RuntimeException.
     */
    private FfmpegDemuxer(ByteSource source) {
        try {
            this.input = source.openChannel();
            this.formatContext = AVFormatContext.alloc_context();
            Map<String, String> options = new HashMap<>();
            options.put("ignore_editlist", "0");
            options.put("advanced_editlist", "0");
            // The options go to open_input as an AVDictionary. The dictionary and its holder are
            // freed immediately afterwards, whether or not opening succeeded.
            PPointer<AVDictionary> ppTmp = PPointer.allocate(1L, AVDictionary.class);
            AVDictionary.setFromMap(ppTmp, options);
            try {
                // Opens the input with a buffer size of 1000 KiB, which is 1,024,000 bytes.
                formatContext.open_input(input, (int)ByteUnit.KIBIBYTES.toBytes(1000.0), null, ppTmp);
            } finally {
                AVDictionary.safeFree(ppTmp);
                STDLib.free(ppTmp);
            }
            info = new MediaMetadataReader().extractMetadata(formatContext, source);
            streams = ImmutableList.copyOf(info.getStreams());
        }
        catch (Exception e) {
            dispose();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void linkSelectors() {
        // The flag is set before checkNotDisposed, so a call on a disposed demuxer still marks the
        // demuxer as configured.
        Preconditions.checkState(!configured, "Already configured");

        configured = true;
        checkNotDisposed();
        StreamGraph streamView = getStreamView();
        streams.stream()
               .filter(s -> getFilters().getValue().apply(s))
               .forEach(streamView::addStream);

        // The array is sized by nb_streams and indexed by each AVStream's index, matching the
        // stream_index that packets carry.
        lastDts = new long[formatContext.nb_streams()];
        PPointer<AVStream> streams = formatContext.streams();
        for (int i = 0; i < formatContext.nb_streams(); i++) {
            AVStream avStream = streams.getPointerAt(i).get();
            int trackId = avStream.index();
            lastDts[trackId] = AVUtilLib.noPtsValue;
            // Streams outside the stream view are set to AVDISCARD_ALL so FFmpeg drops their
            // packets. Selected streams get the default discard level.
            if (!isIndexSelected(trackId))
                avStream.discard(AVDiscard.AVDISCARD_ALL.value());
            else {
                avStream.discard(AVDiscard.AVDISCARD_DEFAULT.value());
            }
        }
    }

    @Override
    public final synchronized void seek(TimeValue target) {
        Preconditions.checkNotNull(target);
        log.debug("Seek requested to {}", target);

        // Streams that are not excluded sort first, because comparing o2 before o1 puts true ahead
        // of false. The first video stream is therefore preferred, and an audio stream is used
        // only when there is no video stream.
        List<Stream2> seekStreams =
                filterStreams(getFilters().getValue()).stream()
                                  .sorted((o1, o2) -> Boolean.compare(containsStream(o2), containsStream(o1)))
                                  .collect(Collectors.toList());

        seekStream = seekStreams.stream()
                                .filter(s -> s instanceof VideoStream)
                                .findFirst()
                                .orElse(null);
        if (seekStream == null) {
            seekStream = seekStreams.stream()
                                    .filter(s -> s instanceof AudioStream)
                                    .findFirst()
                                    .orElse(null);
        }

        Preconditions.checkNotNull(seekStream, "No seekable stream found");
        // The target is stored in the seek stream's time base because previousElement and
        // searchKeyFrame pass its ticks directly to seek_file.
        seekTarget = target.convertTo(seekStream.getTimeBase());
    }

    @Override
    public MediaBuffer produce() {
        checkNotDisposed();
        MediaBuffer result;

        synchronized (this) {
            // Every lastDts entry is cleared so that DTS filling does not bridge the jump in
            // position.
            if (seekTarget != null) {
                for (int i = 0; i < lastDts.length; i++)
                    lastDts[i] = AVUtilLib.noPtsValue;
                Stopwatch stopwatch = Stopwatch.createUnstarted();
                if (log.isDebugEnabled())
                    stopwatch.start();
                // For MP4 video, searchKeyFrame moves seekTarget to a keyframe DTS and keeps the
                // requested time in pendingSeek. previousElement then performs the seek, and its
                // return value is not used here.
                if (seekStream instanceof VideoStream && ContainerFormat.MP4.equals(info.getFormat())) {
                    searchKeyFrame();
                    if (log.isDebugEnabled())
                        log.debug("Search keyFrame took {}", stopwatch);
                    previousElement();
                }
                else {
                    // For video, previousElement returns the seek DTS, so readPacket checks the
                    // first video packet after the seek. For other streams it returns negative
                    // infinity, which skips that check.
                    readPacket(previousElement());
                }
            }
        }
        // Each readPacket call offers at most one packet or the end-of-stream buffers, so the loop
        // repeats until the queue has something.
        while ((result = pollBuffer()) == null)
            readPacket(TimeValue.NEGATIVE_INFINITY);
        if (log.isTraceEnabled()) {
            Stream2 seekStream = result.getMetadata(Stream2.class);
            log.trace("Demuxed {}, stream {}", result, seekStream);
        }

        return result;
    }

    private synchronized void readPacket(TimeValue target) {
        while (true) {
            // The outer loop allocates a fresh packet once the previous one belongs to an offered
            // buffer. Discarded packets are unreferenced and the same packet object is reused by
            // the inner loop.
            AVPacket lastPacket = AVPacket.allocAndInit();
            while (true) {
                log.trace("Reading packet");
                int result = formatContext.read_frame_buffered(lastPacket);
                log.trace("av_read_frame returned {}", result);

                // At end of input, one EOS flow-control buffer is queued for each output stream,
                // and the call returns without a packet.
                if (result == AVUtilLib.eofError) {
                    log.debug("EOS read lastPacket");
                    lastPacket.free();
                    getOutputStreams().forEach(stream -> offerBuffer(FlowControl.eos(stream)));
                    return;
                }
                else if (!isIndexSelected(lastPacket.stream_index()) || !isIndexEnabled(lastPacket.stream_index())) {
                    log.debug("Discarding packet. Stream {} is not selected or disabled", lastPacket.stream_index());
                    lastPacket.unref();
                }
                else {
                    Pointer data = lastPacket.data();
                    int size = lastPacket.size();

                    Preconditions.checkNotNull(data, "null packet data for stream " + lastPacket.stream_index());

                    Sample sample = null;
                    // The ByteBuffer wraps the packet's own memory without copying. setFlags later
                    // attaches lastPacket::free, so the data stays valid until that buffer is
                    // released.
                    MediaBufferBuilder bufferBuilder = new MediaBufferBuilder().setBuffers(data.asByteBuffer(size));
                    for (Stream2 s2 : getStreamView().getOutStreams()) {
                        if (s2.getTrackId() == lastPacket.stream_index()) {
                            bufferBuilder.setMetadata(Stream2.class, s2);

                            long lDts = lastPacket.dts();
                            // A missing DTS is derived only when the previous DTS is known and the
                            // duration is nonzero. For example, a previous DTS of 3000 and a
                            // duration of 1000 give 4000. The stored value is updated even when it
                            // stays unknown.
                            if (lDts == AVUtilLib.noPtsValue &&
                                    lastDts[s2.getTrackId()] != AVUtilLib.noPtsValue &&
                                    lastPacket.duration() != 0) {
                                lDts = lastDts[s2.getTrackId()] + lastPacket.duration();
                                lastPacket.dts(lDts);
                            }
                            lastDts[s2.getTrackId()] = lDts;
                            sample = lastPacket.toPacket(s2);
                            bufferBuilder.setMediaType(s2.getMediaType());
                            bufferBuilder.setPts(sample.getPresentationTime());
                            bufferBuilder.setMetadata(Sample.class, sample);
                            if (s2.getMediaType() == MediaType.AUDIO) {
                                // PCM packets are indexed by their per-sample byte size
                                AudioStream as2 = (AudioStream) s2;
                                AudioFrameBuilder builder = new AudioFrameBuilder();
                                long frameSize = size;
                                if (as2.getStreamCodec().isPcm()) {
                                    // For PCM, one sample is bitDepth/8 bytes, multiplied by the
                                    // channel count when interleaved. For example, 16-bit stereo
                                    // gives 2 × 2 = 4 bytes, so a 4096-byte packet holds 1024
                                    // samples. Non-PCM packets count as one sample of the full
                                    // packet size.
                                    frameSize = as2.getStreamCodec().getBitDepth() / 8;
                                    if (!as2.getSampleFormat().isPlanar())
                                        frameSize *= as2.getChannelLayout().getChannelCount();
                                }
                                builder.setSampleSizes(new long[]{frameSize});
                                builder.setNumSamples(size / frameSize);
                                bufferBuilder.setMetadata(ChunkIndex.class, builder.build());
                            }

                        }
                    }

                    // A packet whose index matches no output stream leaves sample null and fails
                    // here.
                    Preconditions.checkNotNull(sample, "no stream found for index " + lastPacket.stream_index());
                    bufferBuilder.setFlags(lastPacket::free);
                    log.trace("Returning packet {}", sample);
                    MediaBuffer buffer = bufferBuilder.create();
                    offerBuffer(buffer );

                    // This check runs only after a seek. Packets that are not video are already
                    // queued, and the break resumes reading with a new packet until a video packet
                    // arrives.
                    if (!TimeValue.NEGATIVE_INFINITY.equals(target)) {
                        // Keep reading until a video packet arrives
                        if (buffer.getMediaType() != MediaType.VIDEO) {
                            break;
                        }
                        // With dropUntilKey set, a video packet that is not a keyframe flushes the
                        // demuxer state and reading continues. The packet was already offered
                        // before this check.
                        if (dropUntilKey && !sample.isKeyFrame()) {
                            reset();
                            break;
                        }

                        TimeValue pts = sample.getPresentationTime();
                        // If the first video packet lands after the target, the demuxer seeks
                        // again to just before that packet's DTS and keeps the original target as
                        // the skip point.
                        if (pts.isValid() && pts.isGreaterThan(target)) {
                            reset();
                            seekTarget = sample.getDecodeTime().minus(1);
                            pendingSeek = target;
                            seekStream = buffer.getMetadata(Stream2.class);
                            previousElement();
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Takes a snapshot of the seek state and then clears it, so produce does not repeat the seek,
     * before calling seek_file.
     */
    private TimeValue previousElement() {
        Stream2 track = this.seekStream;
        TimeValue skipTarget = pendingSeek != null ? pendingSeek : seekTarget;
        TimeValue seekTs = this.seekTarget;

        pendingSeek = null;
        seekTarget = null;
        seekStream = null;
        log.debug("Seeking stream {} to ts {}", track.getTrackId(), seekTs.ticks);
        // With a minimum of Long.MIN_VALUE and both the target and the maximum at seekTs, FFmpeg
        // may land at any position at or before seekTs but not after it.
        formatContext.seek_file(track.getTrackId(), Long.MIN_VALUE, seekTs.ticks, seekTs.ticks, 0);
        for (Stream2 stream : getStreams()) {
            // Each stream gets a skip flow-control buffer carrying skipTarget, which is the
            // requested time rather than the earlier position actually sought to.
            MediaBuffer sb = FlowControl.skip(skipTarget, stream);
            if (log.isDebugEnabled())
                log.debug("Adding skip flow-control for stream {}, skip target is {}", stream.getTitle(), sb.getMetadata(TimeValue.class));
            offerBuffer(sb);
        }
        return track.getMediaType() == MediaType.VIDEO ? seekTs : TimeValue.NEGATIVE_INFINITY;
    }

    private void searchKeyFrame() {
        Preconditions.checkArgument(seekStream instanceof VideoStream);
        // Search KeyFrame
        int searchStep = 5;
        int searchMax = 160;
        int seekErrFix = 50;

        // The window starts five frames before the target and doubles on each pass while its tick
        // count stays at or below 160, which allows six windows: 5, 10, 20, 40, 80 and 160.
        TimeValue tvInterval = TimeValue.ofRate(searchStep, ((VideoStream)seekStream).getFrameRate());
        TimeValue initialRange = seekTarget;
        TimeValue checkStartDts = initialRange.minus(tvInterval).convertTo(seekStream.getTimeBase());
        TimeValue stopDTS = initialRange;
        while (tvInterval.ticks <= searchMax) {

            log.debug("Stepping back {} frames, starting at DTS {}", tvInterval.ticks, checkStartDts.ticks);
            formatContext.seek_file(seekStream.getTrackId(), Long.MIN_VALUE, checkStartDts.ticks, checkStartDts.ticks, 0);
            TimeValue frameCandidate = null;
            AVPacket lastPacket = AVPacket.allocAndInit();
            try {
                // Scanning stops at the previous window's start, at EOF, or at the first keyframe.
                // Because nextDTS starts at 0, a stop DTS of zero or less reads nothing.
                long nextDTS = 0;
                long nextPTS = 0;

                while (nextDTS < stopDTS.ticks
                        && nextPTS < initialRange.ticks
                        && formatContext.read_frame_buffered(lastPacket) != AVUtilLib.eofError) {
                    int streamIndex = lastPacket.stream_index();
                    if (streamIndex == seekStream.getTrackId() && isIndexSelected(streamIndex) && isIndexEnabled(streamIndex)) {
                        Sample result = lastPacket.toPacket(streamForIndex(streamIndex));
                        if (nextDTS == 0)
                            log.debug("Searching keyFrame starting from {}", result);
                        // Only keyframes whose presentation time is not after the requested time
                        // qualify. The first one found ends the window.
                        if (result.isKeyFrame() && !initialRange.isLessThan(result.getPresentationTime())) {
                            log.debug("Found keyFrame at {}", result);
                            frameCandidate = result.getDecodeTime();
                            break;
                        }
                        nextDTS = result.getDecodeTime().ticks;
                        nextPTS = result.getDecodeTime().ticks;
                        if (streamIndex == seekStream.getTrackId())
                            log.debug("NextDTS/PTS: {}/{}, stopDTS: {}", nextDTS, nextPTS, stopDTS.ticks);
                        lastPacket.unref();
                    }
                    else
                        lastPacket.unref();
                }
            }
            finally {
                lastPacket.free();
            }

            if (frameCandidate != null) {
                log.debug("Returning largest found keyFrame with DTS {}", frameCandidate);
                // The requested time becomes the skip target and the keyframe DTS becomes the seek
                // position used by previousElement.
                pendingSeek = seekTarget;
                seekTarget = frameCandidate;
                return;
            }

            tvInterval = tvInterval.scale(2.0);
            // The next window ends where this one began, so no packets are rescanned.
            stopDTS = checkStartDts;
            checkStartDts = initialRange.minus(tvInterval).convertTo(seekStream.getTimeBase());
        }

        pendingSeek = seekTarget;
        // Without a keyframe, the seek goes 50 units before the target, while the skip target
        // still holds the requested time.
        seekTarget = initialRange.minus(seekErrFix).convertTo(seekStream.getTimeBase());
        log.debug("No keyFrame found, using DTS {} for seeking", seekTarget);
    }

    private Stream2 streamForIndex(int streamIndex) {
        // Searches all container streams, not only the selected ones, and throws if there is no
        // match.
        for (Stream2 stream2 : streams)
            if (stream2.getTrackId() == streamIndex)
                return stream2;
        throw new IllegalStateException("no stream with index " + streamIndex + " available");
    }

    @Override
    public MediaContainer getDescriptor() {
        checkNotDisposed();
        return info;
    }

    @Override
    public void queueFor(Stream2 stream2) {
        // Re-enables a stream by removing it from the exclusion set. The stream must belong to
        // this container.
        Preconditions.checkArgument(streams.contains(stream2));
        excludedStreams.remove(stream2);
    }

    @Override
    public void removeStream2(Stream2 stream2) {
        Preconditions.checkArgument(streams.contains(stream2));
        excludedStreams.add(stream2);
    }

    @Override
    public boolean containsStream(Stream2 stream2) {
        Preconditions.checkArgument(streams.contains(stream2));
        return !excludedStreams.contains(stream2);
    }

    private boolean isIndexEnabled(int streamIndex) {
        for (Stream2 s2 : excludedStreams) {
            if (s2.getTrackId() == streamIndex)
                return false;
        }
        return true;
    }

    public void setDropUntilKey(boolean dropUntilKey) {
        this.dropUntilKey = dropUntilKey;
    }

    @Override
    public void reset() {

        // lastDts stays null until linkSelectors runs, so reset can be called before
        // configuration. flush_context then drops the format context's buffered packet state.
        if (lastDts != null) {
            for (int i = 0; i < lastDts.length; i++)
                lastDts[i] = AVUtilLib.noPtsValue;
        }

        formatContext.flush_context();
        super.reset();
    }

    @Override
    public void dispose() {
        // The isDisposed check makes repeated calls, including the one from the failing
        // constructor, do nothing.
        if (isDisposed())
            return;
        formatContext = AVFormatContext.safe_close_input(formatContext);
        StreamCopier.closeQuietly(input);
        input = null;
        super.dispose();
    }

    /**
     * A stream index counts as selected when it appears among the stream view's output streams,
     * which linkSelectors filled.
     */
    private boolean isIndexSelected(int streamIndex) {
        for (Stream2 stream2 : getStreamView().getOutStreams())
            if (streamIndex == stream2.getTrackId())
                return true;
        return false;
    }

}
