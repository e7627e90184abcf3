/*
 * Opens an input through ffmpeg's format layer, exposes its streams as tracks, and acts as a
 * pipeline element that turns read packets into media buffers offered downstream. The constructor
 * opens and probes the input. prepare must run once before producing: it registers the filtered
 * tracks and sets ffmpeg's per-stream discard flags. produce first carries out any seek recorded
 * by setPendingSeek, either through searchKeyFrame and getPrevious for MP4 video or by seeking and
 * reading past the target. It then calls readUntil until pollOutput yields a buffer. The seek
 * fields and lastDts are shared between these methods and are changed under the instance lock.
 */
package de.lanteno.ffmpeg.pipeline;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.Closeables2;
import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.jni.avcodec.AVDiscard;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class FfmpegDemuxer extends PipelineElement implements Pipeline
{
    /**
     * I/O buffer size handed to open_input after conversion to bytes, so 32 KiB becomes 32768.
     */
    public static final int BUFFER_SIZE_KIB = 32;

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Result of MetadataExtractor; its container format decides whether a video seek searches for
     * a key frame first.
     */
    private final MediaFile streamSet;
    /**
     * addStream, removeStream and isStreamActive reject any track that is not in this list.
     */
    private final ImmutableList<Track> streams;
    /**
     * Copy-on-write set, so isIndexEnabled iterates over a snapshot while addStream and
     * removeStream change it.
     */
    private final Set<Track> disabledStreams = new CopyOnWriteArraySet<>();

    private AVFormatContext formatContext;
    /**
     * Last DTS per ffmpeg stream index. It is null until prepare sizes it, which is why reset
     * checks it, and noPtsValue marks an unknown value.
     */
    private long[] lastDts;

    /** Seek target for video streams. Timebase of the seek target stream. */
    private RationalTime seekTarget = null;

    /** On seek: Seek target to return to (timebase: seek target stream). */
    private RationalTime pendingSeek = null;

    /** On seek: Track which was seeked last and the track from which we search for a keyframe if MP4. */
    private Track seekStream = null;

    private ReadableByteChannel input;
    /**
     * When set, a seek read that hits a non-key video packet resets the element and keeps reading.
     */
    private boolean keyFrameOnly;
    private boolean configured;


    /**
     * Any failure while opening or probing disposes whatever was already created and rethrows
     * wrapped in a RuntimeException. The MDC entry is removed in every case.
     */
    private FfmpegDemuxer(InputSource2 input, AVInputFormat inputFormat, Map<String, String> options)
    {
        MDC.put("input", ObjectLabels.label(input).toString());
        try
        {
            openInput(input, inputFormat, options);

            // Probes the input so stream parameters are filled before MetadataExtractor reads them
            // into tracks.
            formatContext.find_stream_info(null);

            // extract the streams
            streamSet = new MetadataExtractor(input, formatContext);
            streams = ImmutableList.copyOf(streamSet.getTracks());
        }
        catch (Exception e)
        {
            dispose();
            throw new RuntimeException(e);
        }
        finally
        {
            MDC.remove("input");
        }
    }

    /**
     * Opens the channel, allocates the context and opens it with the merged options; this.input
     * must be set before open_input reads from it.
     */
    private void openInput(InputSource2 input, AVInputFormat inputFormat, Map<String, String> options)
    {
        this.input = input.openChannel();

        formatContext = AVFormatContext.alloc_context();

        final HashMap<String, String> opts = new HashMap<>();
        // The default goes in first and the caller's options second, so a caller passing
        // export_xmp=0 overrides it.
        opts.put("export_xmp", "1");
        opts.putAll(options);

        log.debug("Using muxer options {} for {}", opts, ObjectLabels.label(input));

        // The native dictionary is freed and its pointer released in finally, whether open_input
        // succeeds or throws.
        PPointer pp = PPointer.allocate(1, AVDictionary.class);
        AVDictionary.setFromMap(pp, opts);

        try
        {
            formatContext.open_input(
                    this.input, (int) ByteUnit.KIBIBYTES.toBytes(FfmpegDemuxer.BUFFER_SIZE_KIB), inputFormat, pp);
        }
        finally
        {
            AVDictionary.safeFree(pp);
            STDLib.release(pp);
        }
    }

    public static FfmpegDemuxer create(InputSource2 input)
    {
        return new FfmpegDemuxer(input, null, Collections.emptyMap());
    }

    public static FfmpegDemuxer createWithOptions(InputSource2 input, AVInputFormat format, Map<String, String> options)
    {
        checkNotNull(options);
        return new FfmpegDemuxer(input, format, options);
    }

    /***********************************************************************************************************
     * Configuration.
     **********************************************************************************************************/

    @Override
    public void prepare()
    {
        // The flag is set before anything else, so a second call throws IllegalStateException even
        // if the first one failed later on.
        checkState(!configured, "Already configured");
        configured = true;

        checkNotDisposed();

        final StreamConfigurator streamView = this.getStreamView();

        // add streams which match filter predicate
        streams.stream().filter(track -> getStreamFilter().getValue().apply(track))
                .forEach(streamView::addStream);

        // prepare DTS array
        lastDts = new long[formatContext.nb_streams()];

        PPointer ppContexts = formatContext.streams();
        for (int i = 0; i < formatContext.nb_streams(); i++)
        {
            final AVStream avStream = (AVStream) ppContexts.getPointerAt(i).get();
            final int idx = avStream.index();
            lastDts[idx] = AVUtilLib.noPtsValue;
            // streams which are not selected are discarded by ffmpeg
            if (!isSelected(idx))
            {
                // ffmpeg skips packets of unselected streams; readUntil still filters out selected
                // streams that have been disabled.
                avStream.discard(AVDiscard.AVDISCARD_ALL.value());
            }
            else
            {
                avStream.discard(AVDiscard.AVDISCARD_DEFAULT.value());
            }
        }
    }

    /***********************************************************************************************************
     * Operation.
     **********************************************************************************************************/


    @Override
    public final synchronized void setPendingSeek(RationalTime target)
    {
        checkNotNull(target);

        log.debug("Seek requested to {}", target);

        // enabled streams first; seek via a video stream if there is one
        final List<Track> out = getStreamsMatching(getStreamFilter().getValue())
                .stream()
                .sorted((t, t2) -> Boolean.compare(isStreamActive(t2), isStreamActive(t)))
                .toList();
        seekStream = out.stream().filter(t -> t instanceof VideoTrack).findFirst().orElse(null);

        if (seekStream == null)
        {
            // Falls back to the first Picture track when no video track matches.
            seekStream = out.stream().filter(t -> t instanceof Picture).findFirst().orElse(null);
        }

        // With neither kind of track, the seek fails with a NullPointerException and nothing is
        // recorded.
        checkNotNull(seekStream, "No seekable stream found");

        // The seek is only recorded here, in the chosen track's time base; the next produce call
        // carries it out.
        seekTarget = target.convertTo(seekStream.getTimeBase());
    }

    @Override
    public MediaBuffer produce()
    {
        checkNotDisposed();

        synchronized (this)
        {
            // handle seek
            if (seekTarget != null)
            {
                // DTS history from before the seek would make interpolation wrong, so it is
                // cleared.
                Arrays.fill(lastDts, AVUtilLib.noPtsValue);

                // The stopwatch is started only when debug logging is on, because it is only
                // logged then.
                Stopwatch stopwatch = Stopwatch.createUnstarted();
                if (log.isDebugEnabled())
                {
                    stopwatch.start();
                }

                // For MP4 video, searchKeyFrame turns seekTarget into a key frame's DTS and keeps
                // the real target in pendingSeek, and getPrevious then seeks and emits skips. In
                // every other case getPrevious seeks directly, and readUntil reads until a video
                // packet passes the position it returns.
                if (seekStream instanceof VideoTrack &&
                        ContainerFormat.MP4.equals(streamSet.getContainerFormat()))
                {
                    searchKeyFrame();

                    if (log.isDebugEnabled())
                    {
                        log.debug("Search keyFrame took {}", stopwatch);
                    }

                    getPrevious();
                }
                else
                {
                    RationalTime startTs = getPrevious();
                    readUntil(startTs);
                }
            }
        }

        MediaBuffer ret;

        // try to get frames
        while ((ret = pollOutput()) == null)
        {
            // no frame, read -> will enqueue at least one packet
            this.readUntil(RationalTime.NEG_INFINITY);
        }

        if (log.isTraceEnabled())
        {
            log.trace("Demuxed {}, stream {}", ret, ret.getExtension(Track.class));
        }

        return ret;
    }

    /**
     * Enqueue packets into pipeline.
     *
     * @param until target time. this is for seeking, so we don't read everything into the buffer
     */
    private synchronized void readUntil(RationalTime until)
    {
        while (true)
        {
            // A fresh packet per accepted buffer, because the buffer's release callback frees it.
            final AVPacket packet = AVPacket.allocAndInit();

            // Read packets
            while (true)
            {
                log.trace("Reading packet");
                int resp = formatContext.read_frame_buffered(packet);
                log.trace("av_read_frame returned {}", resp);

                // EOS is offered for all output streams at once, and the unused packet is freed
                // here because no buffer owns it.
                if (resp == AVUtilLib.eofError)
                {
                    log.debug("EOS read lastPacket");

                    // signal end of stream
                    packet.free();
                    offerBuffer(FlowControl.createEos(this.getLocalState().setStreams(this.getOutputStreams()).nextStream()));
                    return;
                }

                // only handle active streams
                if (!isSelected(packet.stream_index()) || !isIndexEnabled(packet.stream_index()))
                {
                    log.debug("Discarding packet. Stream {} is not selected or disabled", packet.stream_index());
                    // unref clears the packet so the same struct can be reused for the next read.
                    packet.unref();
                    continue;
                }

                final Pointer data = packet.data();
                final int size = packet.size();

                checkNotNull(data, "null packet data for stream " + packet.stream_index());

                // wrap packet for later release
                Source source = null;
                MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(data.asByteBuffer(size));

                // Matches the packet to its output track by index; the track, Source and media
                // type all come from that match.
                for (Track stream : getStreamView().getOutStreams())
                {
                    if (stream.getIndex() == packet.stream_index())
                    {
                        builder.setMetadata(Track.class, stream);

                        long dts =  packet.dts();

                        // interpolate missing DTS value
                        if (dts == AVUtilLib.noPtsValue &&
                                lastDts[stream.getIndex()] != AVUtilLib.noPtsValue &&
                                packet.duration() != 0)
                        {
                            dts = lastDts[stream.getIndex()] + packet.duration();
                            packet.dts(dts);
                        }

                        // The value is stored even when it is still unknown, so interpolation
                        // stops until a packet with a real DTS arrives.
                        lastDts[stream.getIndex()] = dts;

                        source = packet.toPacket(stream);
                        builder.setMediaType(stream.getMediaType());
                        builder.setPts(source.getPts());
                        builder.setMetadata(Source.class, source);

                        // add sample info for audio
                        if (stream.getMediaType() == MediaType.AUDIO)
                        {
                            Picture audioTrack = (Picture) stream;
                            AudioFrameBuilder tb = new AudioFrameBuilder();

                            long sampleSize = size;
                            if (audioTrack.getSampleFormat() != null)
                            {
                                sampleSize = audioTrack.getSampleFormat().getBitWidth() / 8;

                                if (!audioTrack.getSampleFormat().isPlanar())
                                {
                                    sampleSize *= audioTrack.getChannelLayout().getPlaneCount();
                                }
                            }
                            tb.setSampleSizes(new long[] {sampleSize});
                            tb.setNumSamples(size / sampleSize);

                            builder.setMetadata(TimeBase2.class, tb.build());
                        }
                    }
                }
                checkNotNull(source, "no stream found for index " + packet.stream_index());

                // release packet when frame has been used
                builder.setFlags(packet::free);

                log.trace("Returning packet {}", source);

                MediaBuffer buffer = builder.create();
                offerBuffer(buffer);

                // A normal read (NEG_INFINITY) stops after this first buffer.
                if (!RationalTime.NEG_INFINITY.equals(until))
                {
                    // while seeking, keep reading until a video packet arrives
                    if (buffer.getMediaType() != MediaType.VIDEO)
                    {
                        break;
                    }

                    if (keyFrameOnly && !source.isKeyFrame())
                    {
                        this.reset();
                        break;
                    }

                    RationalTime ts = source.getPts();
                    // Overshoot example: with until 100 and a packet at PTS 120 and DTS 110, the
                    // element resets and seeks to 109. The skip markers still point at 100 because
                    // pendingSeek keeps it.
                    if (ts.isValid() && ts.isAfter(until))
                    {
                        this.reset();
                        // for exact/backseek
                        seekTarget = source.getDts().minusTicks(1);
                        pendingSeek = until;
                        seekStream = buffer.getExtension(Track.class);
                        // reset seek pointer to new target
                        getPrevious();
                    }
                }

                return;
            }
        }
    }

    /**
     * Resets the stream back to seek target.
     *
     * @return position which was seeked to (timebase: video track containing seek target)
     */
    private RationalTime getPrevious()
    {
        final Track track = seekStream;
        RationalTime seekFinishedAt = pendingSeek != null ? pendingSeek : seekTarget;
        final RationalTime seekPos = seekTarget;

        pendingSeek = null;
        seekTarget = null;
        seekStream = null;

        log.debug("Seeking stream {} to ts {}", track.getIndex(), seekPos.ticks);
        // The minimum timestamp is Long.MIN_VALUE and both target and maximum are seekPos, so
        // ffmpeg may only land at or before the target.
        formatContext.seek_file(track.getIndex(), Long.MIN_VALUE, seekPos.ticks, seekPos.ticks, 0);

        for (Track stream : getOutputStreams())
        {
            // Each output stream gets a skip marker at the final target, which is pendingSeek when
            // a key frame search or overshoot moved seekTarget earlier.
            final MediaBuffer frame = FlowControl.createSkip(seekFinishedAt, stream);
            if (log.isDebugEnabled())
            {
                log.debug("Adding skip flow-control for stream {}, skip target is {}", stream.getTitle(),
                        frame.getExtension(RationalTime.class));
            }
            offerBuffer(frame);
        }

        // A non-video seek track returns NEG_INFINITY, so readUntil then reads one packet without
        // any overshoot check.
        return track.getMediaType() == MediaType.VIDEO ? seekPos : RationalTime.NEG_INFINITY;
    }

    // search keyFrame by stepping back from the seek target, doubling the step each round
    private void searchKeyFrame()
    {
        // Uses the video frame rate, so it must only be called with a video seek track.
        checkArgument(seekStream instanceof VideoTrack);

        final int rewindFrames = 5;
        final int maxRewind = 160;
        final int ts = 50;

        RationalTime stepBack = RationalTime.ofFrameRate(rewindFrames, ((VideoTrack) seekStream).getFrameRate());

        // The first window runs from the target minus 5 frames up to the target. Each later window
        // doubles the step and ends where the previous one started, so no packets are scanned
        // twice.
        RationalTime stopDts = seekTarget;
        RationalTime nextDts = seekTarget.minus(stepBack).convertTo(seekStream.getTimeBase());

        // max rewind steps
        while (stepBack.ticks <= maxRewind)
        {
            log.debug("Stepping back {} frames, starting at DTS {}", stepBack.ticks, nextDts.ticks);

            formatContext.seek_file(seekStream.getIndex(), Long.MIN_VALUE, nextDts.ticks, nextDts.ticks, 0);

            RationalTime result = null;
            long lastDts = 0;
            long pts = 0;
            AVPacket packet = AVPacket.allocAndInit();
            try
            {
                // Stops at the window's end DTS, at end of file, or when a key frame is found.
                while (lastDts < stopDts.ticks && pts < seekTarget.ticks)
                {
                    int resp = formatContext.read_frame_buffered(packet);
                    if (resp != AVUtilLib.eofError)
                    {
                        int index = packet.stream_index();
                        // Only packets of the seek track count; all others are dropped at once.
                        if (index != seekStream.getIndex() ||
                                !isSelected(index) ||
                                !isIndexEnabled(index))
                        {
                            packet.unref();
                            continue;
                        }

                        Source packet2 = packet.toPacket(findStream(index));
                        packet.unref();

                        if (lastDts == 0)
                        {
                            log.debug("Searching keyFrame starting from {}", packet2);
                        }

                        // Takes the first key frame whose PTS is not after the target and uses its
                        // DTS as the seek position.
                        if (packet2.isKeyFrame() && seekTarget.isBefore(packet2.getPts()) == false)
                        {
                            log.debug("Found keyFrame at {}", packet2);
                            result = packet2.getDts();
                            break;
                        }

                        lastDts = packet2.getDts().ticks;
                        pts = packet2.getDts().ticks;

                        if (index == seekStream.getIndex())
                        {
                            log.debug("NextDTS/PTS: {}/{}, stopDTS: {}", lastDts, pts, stopDts.ticks);
                        }
                    }
                    else
                    {
                        // end of stream without finding a keyFrame, continue with outer loop
                        break;
                    }
                }
            }
            finally
            {
                packet.free();
            }

            if (result != null)
            {
                log.debug("Returning largest found keyFrame with DTS {}", result);
                // getPrevious later seeks to the key frame DTS while the skip markers use the
                // original target kept in pendingSeek.
                pendingSeek = seekTarget;
                seekTarget = result;
                return;
            }

            // step back further
            stepBack = stepBack.scale(2.0);
            stopDts = nextDts;
            nextDts = seekTarget.minus(stepBack).convertTo(seekStream.getTimeBase());
        }

        // no keyFrame found, just seek normally
        pendingSeek = seekTarget;
        // Fallback when no window yields a key frame: seek 50 ticks before the target in the seek
        // track's time base.
        seekTarget = seekTarget.minusTicks(ts).convertTo(seekStream.getTimeBase());
        log.debug("No keyFrame found, using DTS {} for seeking", seekTarget);
    }

    /**
     * Searches all tracks, including unselected ones, and throws if the index is unknown.
     */
    private Track findStream(int streamIndex)
    {
        for (Track cfg : streams)
        {
            if (cfg.getIndex() == streamIndex)
            {
                return cfg;
            }
        }
        throw new IllegalStateException("no stream with index " + streamIndex + " available");
    }

    @Override
    public MediaFile getOutputConfig()
    {
        checkNotDisposed();
        return this.streamSet;
    }

    @Override
    public void addStream(Track stream)
    {
        checkArgument(streams.contains(stream));
        disabledStreams.remove(stream);
    }

    @Override
    public void removeStream(Track stream)
    {
        checkArgument(streams.contains(stream));
        // Once the track is disabled, readUntil and searchKeyFrame drop its packets, even though
        // ffmpeg's discard flag from prepare is unchanged.
        disabledStreams.add(stream);
        super.removeStream(stream);
    }

    @Override
    public boolean isStreamActive(Track stream)
    {
        checkArgument(streams.contains(stream));
        return !disabledStreams.contains(stream);
    }

    private boolean isIndexEnabled(int index)
    {
        for (Track cfg : disabledStreams)
        {
            if (cfg.getIndex() == index)
            {
                return false;
            }
        }
        return true;
    }

    public void setKeyFrameOnly(boolean keyFrameOnly)
    {
        this.keyFrameOnly = keyFrameOnly;
    }

    @Override
    public void reset()
    {
        if (lastDts != null)
        {
            Arrays.fill(lastDts, AVUtilLib.noPtsValue);
        }
        // Drops data buffered inside the format context before the superclass resets its own
        // state.
        formatContext.flush_context();
        super.reset();
    }

    @Override
    public void dispose()
    {
        // Repeated calls return early, so the constructor's failure path and later callers can
        // both call dispose.
        if (isDisposed())
        {
            return;
        }
        formatContext = AVFormatContext.safe_close_input(formatContext);
        Closeables2.closeQuietly(input);
        input = null;
        super.dispose();
    }

    /**
     * Closes the context and channel like dispose, but neither checks isDisposed nor calls the
     * superclass.
     */
    private void closeInput()
    {
        formatContext = AVFormatContext.safe_close_input(formatContext);
        Closeables2.closeQuietly(input);
        input = null;
    }


    /**
     * A stream counts as selected when its index belongs to a track in the configured output
     * streams.
     */
    private boolean isSelected(int index)
    {
        for (Track stream : this.getStreamView().getOutStreams())
        {
            if (index == stream.getIndex())
            {
                return true;
            }
        }
        return false;
    }
}
