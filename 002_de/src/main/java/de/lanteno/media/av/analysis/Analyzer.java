/*
 * Runs a one-shot analysis of a media source by building a pipeline and draining its sink.
 * analyze() adds the source, FrameLimiter, and optional stages chosen by the option set: frame
 * analyzers, range, MD5, histogram, screen dump and audio resampling. It then iterates the
 * BufferSequence sink; the stages shown here fetch their input from upstream on demand, so the
 * analysis work happens during that loop. FrameLimiter calls onPacket, and FrameDispatchFilter
 * calls onVideoFrame or onAudioFrame, which record entries in the shared MediaAnalysis result. The
 * fields videoFrameResult, decodedFrame and terminated are shared with those helper stages, and a
 * false callback return sets terminated so that the stages end the stream.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.AudioSignalFilter;
import de.lanteno.media.av.audiomapping.Channel2;
import de.lanteno.media.av.audiomapping.DecodeFilter;
import de.lanteno.media.av.audiomapping.FormatConverter;
import de.lanteno.media.av.audiomapping.Histogram;
import de.lanteno.media.av.audiomapping.HistogramFilter;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.pipeline.ElementVisitors;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.FlowOrder;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.RangeElement;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.sink.BufferSequence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Analyzes a stream, optionally writing the analysis result into a folder.
 */
public class Analyzer
{
    /**
     * Pixel format the converter produces ahead of the histogram and screen-dump stages.
     */
    private static final PixelFormat PIXEL_FORMAT = PixelFormat.RGB24;
    private final Folder dataFolder;
    /**
     * Holds the options after AnalyzerBuilder has added each type's parents. It is package-visible
     * because the helper stages read it.
     */
    final Set<AnalysisType> options;
    private final FilterControl source;
    private final Timestamp2 startWindow;
    private final Timestamp2 endWindow;
    private final boolean skipSeek;
    private final boolean includeAll;
    /**
     * Packet limit enforced by FrameLimiter; zero or a negative value means no limit.
     */
    final int maxPackets;

    /**
     * Starts at the container end time and is shifted by startWindow when that is set. It is
     * passed to result.setTimebase.
     */
    private Timestamp2 currentPosition;
    /**
     * Set by the first analyze() call, so a second call fails the state check.
     */
    private boolean analyzed;
    /**
     * Set when the packet or video callback returns false. FrameLimiter and FrameDispatchFilter
     * then turn further data into end-of-stream.
     */
    boolean terminated;

    Logger logger = LoggerFactory.getLogger(Analyzer.class);
    MediaAnalysis result;
    /**
     * Latest histogram, written by SinkCapture and read by ScreenDumpFilter further down the same
     * chain for the same frame.
     */
    Histogram decodedFrame;
    /**
     * Entry for the most recent video frame, set by onVideoFrame; ScreenDumpFilter attaches the
     * histogram and dumps to it. It stays null unless VIDEO_FRAME_METADATA is set.
     */
    VideoFrame videoFrameResult;

    /**
     * Supplies analyzers, converters, resamplers and the image writer, and the helper stages read
     * it as well.
     */
    final AnalysisSession componentFactory;
    private final AnalysisCallback callback;

    Analyzer(AnalyzerBuilder builder)
    {
        componentFactory = builder.getComponentFactory();
        dataFolder = builder.getDataFolder();
        options = builder.getOptions();
        source = builder.getSource();
        startWindow = builder.getStartWindow();
        skipSeek = builder.isSkipSeek();
        includeAll = builder.isSeekEnabled();
        endWindow = builder.getEndWindow();
        maxPackets = builder.getMaxPackets();
        // A missing callback becomes AcceptAllCallback, so callback is never null afterwards.
        callback = builder.getCallback() == null ? new AcceptAllCallback() : builder.getCallback();
    }

    /**
     * Perform analysis on the given shared resources from the builder. Can only be called once.
     * This method is synchronized on this instance.
     * @return
     * the analysis result
     */
    public synchronized MediaAnalysis analyze()
    {
        logger.debug("analyzing " + source);
        Stopwatch stopwatch = Stopwatch.createStarted();

        // The check runs before the flag is set, so only the first call passes. The synchronized
        // modifier keeps two threads from both passing.
        Preconditions.checkState(!analyzed, "Analyzer can only be used once");
        analyzed = true;

        // Makes sure the folder exists before it is handed to MediaAnalysis below.
        if (!dataFolder.exists())
        {
            try
            {
                dataFolder.create();
            }
            catch(IOException e)
            {
                throw new FsException("error creating data folder", e);
            }
        }

        MediaContainer container = source.getStreamFormat();
        result = new MediaAnalysis(container, options, componentFactory, dataFolder);

        PipelineBuilder pb = new PipelineBuilder();

        Timestamp2 absoluteEnd = container.getEndTime();
        Timestamp2 absolutStart = container.getStartTime();

        // The window start is the container's getEndTime() value, offset by startWindow when one
        // is given. The end is startTime plus endWindow, or getStartTime() plus getEndTime() when
        // endWindow is absent.
        Timestamp2 startTime =
                startWindow == null ? absoluteEnd : absoluteEnd.plus(startWindow);
        Timestamp2 endTime =
                endWindow == null ? absolutStart.plus(absoluteEnd) : startTime.plus(endWindow);
        if(null != startWindow || null != endWindow)
        {
            logger.debug(
                    "Analysis window {} - {} ({} seconds)",
                    startTime,
                    endTime,
                    endTime.minus(startTime).getSeconds());
        }

        // Any track predicate already on the source is narrowed to video and audio tracks, so
        // other track types never enter the pipeline. Without an existing predicate, the
        // media-type filter is used alone.
        Predicate<MediaTrack> predicate = source.predicate().get();
        Predicate<MediaTrack> mediaTypeFilter = Predicates.or(TrackPredicates.isVideo(), TrackPredicates.isAudio());
        source.predicate().set(predicate != null ? Predicates.and(predicate, mediaTypeFilter) : mediaTypeFilter);
        pb.addElement(source);

        // includeAll comes from the builder's seekEnabled flag, which defaults to true. When it is
        // set, video tracks get a DecodeFilter with its option turned on.
        if(includeAll)
        {
            DecodeFilter decode = new DecodeFilter();
            decode.options().set(true);
            pb.addFilter(decode).predicate().set(TrackPredicates.isVideo());
        }

        // Frame-level stages are added only when audio or video frame metadata is requested. The
        // MD5, histogram, dump and signal options below take effect only inside this block.
        boolean frameAnalysis =
                (options.contains(AnalysisType.AUDIO_FRAME_METADATA)
                        || options.contains(AnalysisType.VIDEO_FRAME_METADATA));

        // FrameLimiter is placed before the per-type analyzers added below, so onPacket sees
        // buffers as they come from the source side and maxPackets counts those buffers.
        pb.addElement(new FrameLimiter(this));

        if(frameAnalysis)
        {
            pb.addFactory(componentFactory.analyzerFor(MediaType.VIDEO)).predicate().set(TrackPredicates.isVideo());
            pb.addFactory(si -> componentFactory.analyzerFor(MediaType.AUDIO)).predicate().set(TrackPredicates.isAudio());
            pb.addElement(new SkipElement());

            // RangeElement is added only when a window is given, and each bound is set only if
            // that side was specified.
            if(null != startWindow || null != endWindow)
            {
                RangeElement range = new RangeElement();
                if(null != startWindow)
                {
                    range.getStreamFormat().set(startTime);
                }
                if(null != endWindow)
                {
                    range.getDelay().set(endTime);
                }
                pb.addElement(range);
            }

            if(options.contains(AnalysisType.VIDEO_FRAME_MD5))
            {
                pb.addFilter(componentFactory.getResults()).predicate().set(TrackPredicates.isVideo());
            }

            // FrameDispatchFilter comes before the histogram chain, so onVideoFrame creates
            // videoFrameResult before ScreenDumpFilter reads it for the same buffer.
            pb.addElement(new FrameDispatchFilter(this));

            // Histograms and screen dumps share one chain. It converts to RGB24, passes the
            // results filter, builds an 8-bit R, G, B histogram whose callback stores into
            // decodedFrame, and then reaches ScreenDumpFilter.
            if(options.contains(AnalysisType.VIDEO_FRAME_HISTOGRAM) ||
                    options.contains(AnalysisType.VIDEO_SCREEN_DUMP) ||
                    options.contains(AnalysisType.VIDEO_SCREEN_DUMP_IN_MEMORY))
            {
                FormatConverter conv = componentFactory.getSink();
                conv.pixelFormat().set(PIXEL_FORMAT);
                pb.addFilter(conv).predicate().set(TrackPredicates.isVideo());
                pb.addFilter(componentFactory.getResults()).predicate().set(TrackPredicates.isVideo());

                HistogramFilter histogram = new HistogramFilter();
                histogram.getDepth().set(8);
                histogram.getChannels().get().add(Channel2.R);
                histogram.getChannels().get().add(Channel2.G);
                histogram.getChannels().get().add(Channel2.B);
                histogram.getCallback().set(new SinkCapture(this));
                pb.addFilter(histogram).predicate().set(TrackPredicates.isVideo());

                pb.addElement(new ScreenDumpFilter(this));
            }

            if(options.contains(AnalysisType.AUDIO_SIGNAL_ANALYSIS))
            {
                // Adds one optional window filter and one resampler per audio track, each selected
                // by that track's URI, so every track is resampled separately.
                for(AudioTrack audioStreamFormat : container.getAudioTracks())
                {
                    Predicate<MediaTrack> audioAnalysisFilter = TrackPredicates.hasUri(audioStreamFormat.getUri());

                    if(null != startWindow || null != endWindow)
                    {
                        AudioSignalFilter window = new AudioSignalFilter();
                        window.startWindow().set(startTime);
                        window.endWindow().set(endTime);
                        pb.addFilter(window).predicate().set(audioAnalysisFilter);
                    }

                    pb.addFilter(new AudioResampler(this)).predicate().set(audioAnalysisFilter);
                }
            }
        }

        // The sink ends the chain, and iterating it below is what drives buffers through the
        // stages.
        BufferSequence sink = new BufferSequence();
        pb.addElement(sink);

        Pipeline pipeline = pb.build();

        try
        {
            logger.debug("Starting analysis pipeline");

            // Example: with getEndTime() of 10 s and a startWindow of 5 s, currentPosition becomes
            // 15 s, and that value becomes the timebase.
            currentPosition = container.getEndTime();

            if(startWindow != null)
            {
                currentPosition = currentPosition.plus(startWindow);

                if(!skipSeek)
                {
                    // The seek reference is the video track when there is one, otherwise the first
                    // track. A container with no tracks makes get(0) throw.
                    MediaTrack seekStream =
                            container.getVideoTrack() != null ?
                                    container.getVideoTrack() :
                                    container.getTracks().get(0);

                    Timestamp2 beforeSeekOffset =
                            currentPosition.plus(seekStream.getMetadata());

                    // Elements are started first to last before the seek is applied to the source.
                    pipeline.traverse(ElementVisitors.startVisitor(), FlowOrder.FIRST_TO_LAST);
                    logger.debug("Seeking to {}", beforeSeekOffset);
                    source.applyAction(beforeSeekOffset, seekStream);
                }
            }

            result.setTimebase(currentPosition);

            int i = 0;

            // Each buffer reaching the sink is released at once, because only the side effects on
            // result matter. The loop ends when the sink's sequence ends.
            for(MediaBuffer buf : sink)
            {
                logger.trace("Got buffer " + (i++) + ":" + buf);
                buf.release();
            }

            logger.debug("Analysis done");
        }
        finally
        {
            // Runs even when a stage throws, so filters such as AudioResampler can flush and
            // ScreenDumpFilter can dispose its writer.
            pipeline.dispose();
        }

        // Wall-clock time of the whole call in milliseconds. It is set only when analysis
        // completes without an exception.
        result.setDuration(stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return result;
    }

    /**
     * Called by FrameLimiter for every data buffer below the packet limit. It does work only when
     * at least one packet-level option is set.
     */
    final void onPacket(MediaBuffer packetBuffer)
    {
        logger.trace("Demuxed packet {}", packetBuffer);

        if(options.contains(AnalysisType.PACKET_METADATA) || options.contains(AnalysisType.DUMP_PACKET_DATA) || options.contains(AnalysisType.PACKET_MD5) || options.contains(AnalysisType.STREAM_STATISTICS))
        {
            MediaTrack stream = packetBuffer.get(MediaTrack.class);
            Sample sample = packetBuffer.get(Sample.class);
            // The packet size is the sum of the limits of the buffer's parts, as computed by
            // countBytes.
            Packet packet =
                    result.newPacket(stream, sample, sample.getPts(), countBytes(packetBuffer));

            // Dumping takes precedence. The file write always hashes, so the packet holds an MD5
            // even when only DUMP_PACKET_DATA is set; PACKET_MD5 alone hashes in memory.
            if(options.contains(AnalysisType.DUMP_PACKET_DATA))
            {
                RegularFile file = packet.getDataFile();

                try
                {
                    byte[] md5 = writeBuffers(packetBuffer, file, true);
                    packet.setData(md5);
                }
                catch (IOException e)
                {
                    throw new FsException(e);
                }
            }
            else if(options.contains(AnalysisType.PACKET_MD5))
            {
                byte[] md5 = computeMd5(packetBuffer);
                packet.setData(md5);
            }

            if(options.contains(AnalysisType.STREAM_STATISTICS))
            {
                result.statisticsFor(stream).add(packet);
            }

            // FrameLimiter notices a false return on the next data buffer and replaces that buffer
            // with end-of-stream.
            if(!callback.onPacketAnalyzed(packet))
            {
                logger.debug("Terminating due to packetAnalyzed callback's result");
                terminated = true;
            }
        }
    }

    /**
     * Sums limit() rather than remaining(), so each part counts from index zero; parts with limits
     * 100 and 28 give 128.
     */
    private int countBytes(MediaBuffer buffer)
    {
        int size = 0;

        for(ByteBuffer bb : buffer.getBuffers())
        {
            size += bb.limit();
        }

        return size;
    }

    /**
     * Called by FrameDispatchFilter for each selected video buffer. Without VIDEO_FRAME_METADATA
     * nothing is recorded and videoFrameResult stays null, so ScreenDumpFilter then skips its
     * work.
     */
    final void onVideoFrame(MediaBuffer packetBuffer)
    {
        logger.trace("Video frame decoded {}", packetBuffer);

        if(options.contains(AnalysisType.VIDEO_FRAME_METADATA))
        {
            MediaTrack track = packetBuffer.get(MediaTrack.class);
            FrameParams metadata = packetBuffer.get(FrameParams.class);
            videoFrameResult = result.newVideoFrame(track, metadata, countBytes(packetBuffer));

            // With DUMP_VIDEO_FRAME_DATA, the hash is computed only if VIDEO_FRAME_MD5 is also
            // set; otherwise setData receives null.
            if(options.contains(AnalysisType.DUMP_VIDEO_FRAME_DATA))
            {
                RegularFile file = videoFrameResult.getDataFile();

                try
                {
                    logger.trace("Dumping video frame {}", packetBuffer);
                    byte[] md5 = writeBuffers(packetBuffer, file, options.contains(AnalysisType.VIDEO_FRAME_MD5));
                    videoFrameResult.setData(md5);
                }
                catch (IOException e)
                {
                    throw new FsException(e);
                }
            }
            else if(options.contains(AnalysisType.VIDEO_FRAME_MD5))
            {
                logger.trace("Computing MD5 for video frame {}", packetBuffer);
                byte[] md5 = computeMd5(packetBuffer);
                videoFrameResult.setData(md5);
            }

            if(!callback.onVideoFrameAnalyzed(videoFrameResult))
            {
                logger.debug("Terminating due to videoFrameAnalysed callback's result");
                terminated = true;
            }
        }
    }

    /**
     * Only AUDIO_FRAME_METADATA records anything. The callback's return value is ignored here, so
     * audio frames never set terminated.
     */
    final void onAudioFrame(MediaBuffer packetBuffer)
    {
        logger.trace("Audio frame decoded {}", packetBuffer);

        if(options.contains(AnalysisType.AUDIO_FRAME_METADATA))
        {
            MediaTrack track = packetBuffer.get(MediaTrack.class);
            AudioFrame result = this.result.newAudioFrame(
                                    track,
                                    packetBuffer.getPts(),
                                    countBytes(packetBuffer));
            callback.onAudioFrameAnalyzed(result);
        }
    }

    /**
     * Reads limit() bytes from each part's current position, so every part must be at position
     * zero on entry; positions are reset afterwards for the next reader. Returns null when
     * computeHash is false, and the channel is closed in finally even on failure.
     */
    private byte[] writeBuffers(MediaBuffer audioFrameBuffer, RegularFile file, boolean computeHash) throws IOException
    {
        Stopwatch sw = Stopwatch.createStarted();
        WritableByteChannel targetChannel = null;

        try
        {
            targetChannel = file.open(WriteOption.OVERWRITE);
            MessageDigest md = null;

            if(computeHash)
            {
                md = MessageDigest.getInstance("MD5");
            }

            logger.trace("Outputting media buffer to {}", file);

            for(ByteBuffer buf : audioFrameBuffer.getBuffers())
            {
                byte[] data = new byte[buf.limit()];
                buf.get(data);
                logger.trace("Writing buffer of size " + data.length);
                targetChannel.write(ByteBuffer.wrap(data));

                if(null != md)
                {
                    md.update(data);
                }

                //reset position so next sequence consumer will find it
                buf.position(0);
            }

            byte[] res = md == null ? null : md.digest();

            if(res != null)
            {
                logger.trace("Computed hash {}", LineSeparators.toHex(res));
            }

            return res;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            StreamCopier.close(targetChannel);
            logger.trace(MarkerFactory.getMarker("performance"), "Copy to file " + file + " took " + sw);
        }
    }

    /**
     * Unlike writeBuffers, this rewinds each part before reading it, so earlier reads do not
     * matter. The digest covers all parts in order.
     */
    private byte[] computeMd5(MediaBuffer packetBuffer)
    {
        Stopwatch sw = Stopwatch.createStarted();

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            for(ByteBuffer buf : packetBuffer.getBuffers())
            {
                byte[] data = new byte[buf.limit()];
                buf.position(0);
                buf.get(data);
                md.update(data);

                //reset position so next sequence consumer will find it
                buf.position(0);
            }

            byte[] res = md.digest();
            logger.trace("Computed hash {}", LineSeparators.toHex(res));
            return res;
        }
        catch (NoSuchAlgorithmException e)
        {
            //shouldn't occur
            throw new IllegalStateException(e);
        }
        finally
        {
            logger.trace(MarkerFactory.getMarker("performance"), "Computing buffer md5 took {}", sw);
        }
    }

    /**
     * Entry point for configuring an Analyzer; the builder's build() validates the settings.
     */
    public static AnalyzerBuilder builder()
    {
        return new AnalyzerBuilder();
    }
}
