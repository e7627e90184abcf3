/*
 * Compares two media inputs frame by frame and writes an HTML report of the outcome. Each input
 * gets its own decode pipeline and a StreamContext, and analyze() repeatedly pulls the next
 * decoded frame from whichever unfinished input has advanced least in media time. Once both sides
 * hold a reference video frame, compareFrames() scores the pair by PSNR, may write JPEG thumbnails
 * and a PNG difference image, and releases both buffers. The shared contexts and frameResults
 * lists are filled during one analyze() call, so createContexts() must run before any pulling or
 * comparing.
 */
package de.lanteno.media.components.comparison;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import de.lanteno.base.Disposer;
import de.lanteno.collect.ListUtils;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Closeables2;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.content.Folder;
import de.lanteno.content.OutputSink;
import de.lanteno.content.ResourceException;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.PsnrUtils;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.analysis.AnalysisFactory;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.TimeRangeFilter;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.multi.SelectedStreamPipeline;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.FrameExtractorBuilder;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.comparison.ComparisonResult.VideoFrameResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComparisonAnalyzer
    implements
    Callable
{
    private static final Logger LOG = LoggerFactory.getLogger(ComparisonAnalyzer.class);

    /**
     * Every PSNR and diff computation assumes packed RGB24 frames, so the converter added in
     * createContext targets this format.
     */
    private final static PixelFormat pixelFormat = PixelFormat.RGB24;
    private final ThumbnailSet settings;
    /**
     * Exactly two entries once created: index 0 for the source folder and index 1 for the output
     * folder; compareFrames reads both positions directly.
     */
    private List<StreamContext> contexts;
    /**
     * Filled in comparison order, so each result's index equals its position in this list.
     */
    private final List<VideoFrameResult> frameResults = new ArrayList<>();
    /**
     * Null until analyze() has written the report.
     */
    private RegularFile indexFile;

    public ComparisonAnalyzer(final ThumbnailSet settings)
    {
        this.settings = settings;
    }

    public RegularFile getIndexFile()
    {
        return indexFile;
    }

    /**
     * Runs the whole comparison and returns its result, blocking until both pipelines are drained;
     * synchronized so that concurrent calls do not interleave on the shared contexts and
     * frameResults.
     */
    public synchronized ComparisonResult analyze()
        throws IOException
    {
        LOG.debug("Starting analysis with settings {}", settings);

        Stopwatch stopwatch = Stopwatch.createStarted();

        // Contexts must exist before the try block, because its finally clause disposes every
        // pipeline in them.
        createContexts();

        if (settings.isThumbnailsEnabled())
        {
            Folder thumbs = settings.getThumbFolder();
            if (!thumbs.exists())
            {
                thumbs.create();
            }
        }

        Folder diffs = settings.getDiffFolder();
        if (!diffs.exists())
        {
            diffs.create();
        }

        try
        {
            boolean finished = false;

            // A resolution mismatch throws here, inside the try, so both pipelines are still
            // disposed.
            checkDisplayResolution();

            // Each pass pulls one frame from the lagging input and then tries a comparison; the
            // loop ends only when nextContext() finds every input drained.
            while (!finished)
            {
                StreamContext nextContext = nextContext();

                if (nextContext != null)
                {
                    LOG.debug("Pulling from context {}", nextContext.getIndex());
                    nextContext.pullFrame();
                    compareFrames();
                }
                else
                {
                    LOG.debug("Analysis ended");
                    finished = true;
                }
            }
        }
        finally
        {
            for (StreamContext context : contexts)
            {
                context.getPipeline().dispose();
            }
        }

        // Elapsed time is converted from milliseconds to seconds as a double, e.g. 12345 ms
        // becomes 12.345.
        ComparisonResult result = new ComparisonResult(settings, contexts.get(0).getVideoInfo(),
            contexts.get(1).getVideoInfo(), frameResults, stopwatch.elapsed(TimeUnit.MILLISECONDS) / 1000.d);

        Folder reportFolder = settings.getReportFolder();
        if (!reportFolder.exists())
        {
            reportFolder.create();
        }

        // Any existing report is deleted first and the new one is written with overwrite, so no
        // earlier content can remain.
        indexFile = reportFolder.resolveFile("index.html");
        if (indexFile.exists())
        {
            indexFile.delete();
        }

        // The report text is written as UTF-8 through the template renderer.
        try (Writer writer = new OutputStreamWriter(getIndexFile().openStream(WriteOption.OVERWRITE), "UTF-8"))
        {
            ComparisonReport.write(result, Locale.getDefault(), writer);
        }

        return result;
    }

    /**
     * Requires both inputs' main video streams to have the same width and height, because PSNR and
     * the pixel diff compare raw buffers position by position.
     */
    private void checkDisplayResolution()
    {
        Resolution2 displayResolution = null;

        for (StreamContext context : contexts)
        {
            if (isPsnrEnabled() && isDiffEnabled())
            {
                VideoStream stream = context.getVideoInfo().getMainVideoStream();
                Resolution2 res = Resolution2.of3(stream.getWidth(), stream.getHeight());

                if (displayResolution != null)
                {
                    Preconditions.checkArgument(res.equals(displayResolution), "Display resolution does not match %s != %s", displayResolution,
                        res);
                }
                else
                {
                    displayResolution = res;
                }
            }
        }

    }

    /**
     * Pairs the oldest pending reference frame of each input; if either side has none yet, pending
     * frames stay queued until a later pull supplies the match.
     */
    private void compareFrames()
    {
        StreamContext leftContext = contexts.get(0);
        StreamContext rightContext = contexts.get(1);

        if (isPsnrEnabled())
        {
            MediaBuffer leftBuffer = leftContext.findReferenceFrame();
            MediaBuffer rightBuffer = rightContext.findReferenceFrame();

            if ((leftBuffer != null) && (rightBuffer != null))
            {

                LOG.trace("Performing video comparison: buffer 1 = {}, buffer 2 = {}", leftBuffer, rightBuffer);

                // Records the pair's timing and PSNR, and gets the next sequential index for the
                // diff file name.
                VideoFrameResult frameResult = createFrameResult(leftBuffer, rightBuffer);

                if (settings.isThumbnailsEnabled())
                {
                    try
                    {
                        // Thumbnail times are relative to each container's start, e.g. pts 5.04 s
                        // with a start of 1.00 s gives 4.04 s.
                        writeThumbnail(leftBuffer, 0, RationalTime.of(leftBuffer.getPts().minus(leftContext.getVideoInfo().getStartTime())));
                        writeThumbnail(rightBuffer, 1, RationalTime.of(rightBuffer.getPts().minus(rightContext.getVideoInfo().getStartTime())));
                    }
                    catch (IOException e)
                    {
                        throw new ResourceException("Error writing thumbnail", e);
                    }
                }

                // A diff image is written only for pairs whose PSNR lies below the configured
                // threshold (see hasValidPsnr).
                if (settings.isForceRebuild() && frameResult.hasValidPsnr())
                {
                    MediaBuffer diff = null;

                    try
                    {
                        // The diff buffer is allocated by FrameDiff and released in the finally
                        // block once it has been encoded.
                        diff = new FrameDiff().diff(leftBuffer, rightBuffer);
                        writeDiff(diff, frameResult.getIndex());
                    }
                    catch (IOException e)
                    {
                        throw new ResourceException("Error writing thumbnail", e);
                    }
                    finally
                    {
                        if (diff != null)
                        {
                            diff.release();
                        }
                    }
                }

                // Releasing removes both buffers from the pending queues, so each frame takes part
                // in at most one comparison.
                leftContext.release(leftBuffer);
                rightContext.release(rightBuffer);
            }
            else
            {
                LOG.trace("No video comparison possible: buffer 1 = {}, buffer 2 = {}", leftBuffer, rightBuffer);
            }
        }

        if (isThumbnailEnabled())
        {
        }

    }

    /**
     * Builds and stores a result for one frame pair; start times are absolute (container start
     * plus pts), unlike the relative times used for thumbnail names.
     */
    private VideoFrameResult createFrameResult(MediaBuffer buffer1,
        MediaBuffer buffer2)
    {
        VideoStream vi1 = (VideoStream) buffer1.getMetadata(Stream2.class);

        Double psnr = null;

        // The frame start is the value from getStartTime() plus the frame pts, matching the
        // position used in pullFrame.
        RationalTime frameStart1 = RationalTime.of(contexts.get(0).videoInfo.getStartTime().plus(buffer1.getPts()));
        RationalTime frameDuration1 = RationalTime.of(buffer1.getDuration());

        RationalTime frameStart2 = RationalTime.of(contexts.get(1).videoInfo.getStartTime().plus(buffer2.getPts()));
        RationalTime frameDuration2 = RationalTime.of(buffer2.getDuration());

        LOG.debug("Buffer 1 off {}, dur {}, buffer 2 off {}, dur {}", frameStart1.toSeconds(), frameDuration1.toSeconds(), frameStart2.toSeconds(),
            frameDuration2.toSeconds());

        if (settings.isDiffsEnabled())
        {
            int width = vi1.getWidth();
            int height = vi1.getHeight();

            // Each RGB24 pixel takes 3 bytes, so width * 3 is passed as both row length and
            // stride, e.g. 1920 pixels give 5760 bytes per row; only plane 0 is read.
            psnr = PsnrUtils.psnr(256, buffer1.getBuffer(0), buffer2.getBuffer(0), width * 3, height, width * 3);

            LOG.debug("psnr: {}", psnr);
        }

        // The index is taken before adding, giving 0, 1, 2, ... in comparison order.
        int index = frameResults.size();

        VideoFrameResult frameResult = new VideoFrameResult(settings, index, frameStart1, frameDuration1, frameStart2, frameDuration2, psnr);

        frameResults.add(frameResult);
        return frameResult;
    }

    /**
     * Chooses the unfinished context whose furthest buffer end time is smallest, e.g. ends at 2.0
     * s and 1.5 s select the second; ties keep the earlier context because the test is strict.
     * Returns null when all are finished.
     */
    private StreamContext nextContext()
    {

        StreamContext nextContext = null;

        for (StreamContext context : contexts)
        {
            if (!context.isFinished())
            {
                if (nextContext == null)
                {
                    nextContext = context;
                }
                else
                {
                    if (context.getMaxPosition().isBefore(nextContext.getMaxPosition()))
                    {
                        nextContext = context;
                    }
                }
            }
        }

        return nextContext;
    }

    /**
     * Input 0 is read from getSourceFolder() and input 1 from getOutputFolder(), matching the
     * left/right order used in compareFrames.
     */
    private void createContexts()
    {
        List<ChannelSource> streams = Arrays.asList(settings.getSourceFolder(), settings.getOutputFolder());
        contexts = new ArrayList<>();

        for (int i = 0; i < 2; i++)
        {
            ChannelSource file = streams.get(i);
            contexts.add(createContext(file, i));
        }
    }

    /**
     * Builds one decode pipeline: source, video and audio decoders, an optional RGB24 converter,
     * optional time-range filters, and a buffer sink that StreamContext iterates.
     */
    private StreamContext createContext(final ChannelSource file,
        final int index)
    {
        PipelineBuilder builder = new PipelineBuilder();
        AnalysisFactory factory = new FFmpegFactory();

        // The anonymous ByteSource forwards stream and channel opening to the given input.
        PipelineNode source = factory.createPipeline(new ByteSource() {
            @Override
            public InputStream openStream() {
                return file.openStream();
            }

            @Override
            public ReadableByteChannel openChannel() {
                return file.openChannel();
            }
        });
        MediaContainer videoInfo = source.getDescriptor();

        RationalTime fileStart = RationalTime.of(videoInfo.getStartTime());
        RationalTime fileDuration = RationalTime.of(videoInfo.getDuration());
        RationalTime startTime = settings.getStartTime();
        // A start time that is the ZERO instance counts as no start; startPos is the offset from
        // the container's getStartTime(), shifted by the start time when one is set.
        RationalTime startPos = startTime == RationalTime.ZERO ? fileStart : fileStart.plus(startTime);
        RationalTime endTime = settings.getEndTime();
        // The end time is relative to startPos; without it, the range ends at the offset plus the
        // value read from getDuration().
        RationalTime endPos = endTime == null ? fileDuration.plus(fileStart) : startPos.plus(endTime);

        builder.addElement(source);

        // Collected predicates are combined with AND, so a stream must satisfy every entry; with
        // thumbnails and PSNR both on, it must match a selected URI and also be a video stream. An
        // empty set accepts every stream.
        Set<Predicate<Stream2>> allowed = new HashSet<>();

        if (isThumbnailEnabled())
        {
            // only decode selected frames
            List<Stream2> frames = selectFrames(videoInfo, index);
            for (Stream2 f : frames)
            {
                allowed.add(StreamPredicates.uri(f.getUri()));
            }
        }

        if (isPsnrEnabled())
        {
            // decode video
            allowed.add(StreamPredicates.videoStreams());
        }

        source.getFilters().setValue(Predicates.and(allowed));

        // decode
        builder.addElement(track -> factory.createJob(MediaType.VIDEO)).getFilters().setValue(StreamPredicates.videoStreams());

        builder.addElement(track -> factory.createJob(MediaType.AUDIO)).getFilters().setValue(StreamPredicates.audioType());

        // Frames are converted to RGB24 only when PSNR is on, which the PSNR stride math and
        // FrameDiff require.
        if (isPsnrEnabled())
        {
            FilterOptions converter = factory.getFormat();
            converter.getTargetFormat().setValue(pixelFormat);
            builder.addElement(converter).getFilters().setValue(StreamPredicates.videoStreams());
        }

        // Both tests compare references, so only the ZERO instance itself counts as no start
        // limit.
        boolean haveTimeLimits = (startTime != RationalTime.ZERO) || (endTime != null);
        if (haveTimeLimits)
        {
            // limit start and end min pos
            TimeRangeFilter trf = new TimeRangeFilter();
            // Filter bounds are absolute positions that include the container start offset.
            trf.getStart().setValue(TimeValue.of(startPos.ticks, startPos.timebase));
            trf.getEnd().setValue(TimeValue.of(endPos.ticks, endPos.timebase));
            builder.addElement(trf);
        }

        if (haveTimeLimits && isThumbnailEnabled())
        {
            // apply the time range to the selected picture tracks
            List<Stream2> frames = selectFrames(videoInfo, index);
            for (Stream2 f : frames)
            {

                TimeRangeFilter filter = new TimeRangeFilter();
                filter.getStart().setValue(TimeValue.of(startPos.ticks, startPos.timebase));
                filter.getEnd().setValue(TimeValue.of(endPos.ticks, endPos.timebase));
                builder.addElement(filter).getFilters().setValue(StreamPredicates.uri(f.getUri()));
            }
        }

        PipelineBuffers frameSink = new PipelineBuffers();
        builder.addElement(frameSink);
        AVPipelineImpl pipeline = builder.build();

        // The pipeline is initialised before seeking, so the source is prepared when the seek to
        // the container start is issued.
        if (settings.isSkipExisting())
        {
            LOG.debug("Seeking to {}", videoInfo.getStartTime());
            pipeline.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
            source.seek(videoInfo.getStartTime());

        }

        // With PSNR off there is no reference URI, so no frame is kept as a reference and
        // findReferenceFrame never returns one.
        URI psnrRef = isPsnrEnabled() ? videoInfo.getMainVideoStream().getUri() : null;

        // The thumbnail stream URIs are kept so that pullFrame also keeps frames of those streams
        // instead of releasing them.
        List<URI> thumbNailRefs = ListUtils.concat(Iterables.transform(selectFrames(videoInfo, index), Stream2::getUri));
        return new StreamContext(index, pipeline, source, frameSink, psnrRef, thumbNailRefs);
    }

    /**
     * Keeps each video stream for which some thumbnail entry's first index (input 0) or second
     * index (input 1) equals i.
     */
    private List<Stream2> selectFrames(final MediaContainer videoInfo,
        final int index)
    {
        ArrayList<Stream2> result = new ArrayList<>();
        int i = 0;
        for (VideoStream picture : videoInfo.getVideoStreams())
        {
            Predicate<ThumbnailEntry> matchesStream;

            if (index == 0)
            {
                matchesStream = entry -> entry.getFirstIndex() == i;
            }
            else
            {
                matchesStream = entry -> entry.getSecondIndex() == i;
            }

            if (Iterables.find(settings.getEntries(), matchesStream, null) != null)
            {
                result.add(picture);
            }
        }

        return result;
    }

    private boolean isPsnrEnabled()
    {
        return settings.isDiffsEnabled();
    }

    private boolean isDiffEnabled()
    {
        return settings.isDiffsEnabled();
    }

    /**
     * Thumbnail stream selection follows the verbose setting, separate from isThumbnailsEnabled()
     * used for thumbnail writing.
     */
    private boolean isThumbnailEnabled()
    {
        return settings.isVerbose();
    }

    /**
     * Encodes one buffer as a JPEG scaled to the configured thumbnail size and writes the first
     * encoded packet to the file for this input and time.
     */
    private void writeThumbnail(final MediaBuffer buffer,
        final int index,
        final RationalTime timePos)
        throws IOException
    {
        RegularFile thumbFile = settings.thumbnailFile(index, timePos);
        LOG.debug("writing thumbnail to: {}", thumbFile.getPath());


        FrameExtractorBuilder extractorBuilder = VideoFramePipeline.builderFor(new SelectedStreamPipeline(buffer));

        // TODO: scale before coding, faster

        extractorBuilder.setMode(CodecRegistry.mjpegVideoCodec);
        extractorBuilder.setSize(settings.getThumbnailSize().getWidth(), settings.getThumbnailSize().getHeight());

        VideoFramePipeline useFileEncoder = extractorBuilder.build();

        MediaBuffer picBuffer = null;
        WritableByteChannel out2 = null;

        try
        {
            // Only the first encoded buffer is taken and written with a single channel write.
            picBuffer = useFileEncoder.iterator().next();
            out2 = thumbFile.openChannel(WriteOption.OVERWRITE);
            out2.write(picBuffer.getBuffer(0));
        }
        finally
        {
            // The encoder, the encoded buffer and the channel are each cleaned up quietly, even
            // when encoding or writing fails.
            Disposer.disposeQuietly(useFileEncoder);
            BufferReleaser.release(picBuffer);
            Closeables2.closeQuietly(out2);
        }
    }

    /**
     * Encodes a diff image as PNG at its original size into the diff file for this frame index,
     * with the same cleanup steps as writeThumbnail.
     */
    private void writeDiff(final MediaBuffer diff,
        final int index)
        throws IOException
    {
        RegularFile thumbFile = settings.diffFile(index);
        LOG.debug("writing diff to: {}", thumbFile.getPath());


        FrameExtractorBuilder extractorBuilder = VideoFramePipeline.builderFor(new SelectedStreamPipeline(diff));
        extractorBuilder.setMode(CodecRegistry.pngVideoCodec);
        VideoFramePipeline useFileEncoder = extractorBuilder.build();

        MediaBuffer picBuffer = null;
        WritableByteChannel out2 = null;

        try
        {
            picBuffer = useFileEncoder.iterator().next();
            out2 = thumbFile.openChannel(WriteOption.OVERWRITE);
            out2.write(picBuffer.getBuffer(0));
        }
        finally
        {
            Disposer.disposeQuietly(useFileEncoder);
            BufferReleaser.release(picBuffer);
            Closeables2.closeQuietly(out2);
        }

    }

    @Override
    public Object call()
        throws IOException
    {
        return analyze();
    }

    /**
     * Per-input state: the running pipeline, its frame iterator, the queue of kept frames, and how
     * far in media time the input has progressed.
     */
    private class StreamContext
    {
        private final int index;
        private final AVPipelineImpl pipeline;
        private final PipelineNode source;
        private final MediaContainer videoInfo;
        private final PipelineBuffers frameSink;

        private final URI referenceUri;
        private final List<URI> otherUris;

        /**
         * Frames kept for comparison; they stay here until release() is called, so unmatched
         * frames accumulate.
         */
        private final LinkedList<MediaBuffer> pendingFrames = new LinkedList<>();

        private Iterator<MediaBuffer> frameIterator;
        /**
         * Counts pulled buffers for logging only.
         */
        private int bufferIndex = 0;

        /**
         * Largest end time seen so far; it never decreases and drives nextContext's choice.
         */
        private RationalTime maxPosition = RationalTime.ZERO;

        @SuppressWarnings("unchecked")
        private StreamContext(final int index,
            AVPipelineImpl pipeline,
            PipelineNode source,
            PipelineBuffers frameSink,
            URI referenceUri,
            List<URI> otherUris)
        {
            this.index = index;
            this.pipeline = pipeline;
            this.referenceUri = referenceUri;
            this.otherUris = otherUris;
            this.source = source;
            this.frameSink = frameSink;
            videoInfo = source.getDescriptor();

            frameIterator = frameSink.iterator();
        }

        public int getIndex()
        {
            return index;
        }

        public AVPipelineImpl getPipeline()
        {
            return pipeline;
        }

        public MediaContainer getVideoInfo()
        {
            return videoInfo;
        }

        public RationalTime getMaxPosition()
        {
            return maxPosition;
        }

        /**
         * An input is finished once its sink iterator has no more buffers.
         */
        public boolean isFinished()
        {
            LOG.trace("checking end for context {}, current buffer index {}", index, bufferIndex);

            return !frameIterator.hasNext();
        }

        /**
         * Takes the next buffer, advances maxPosition, and either queues it or releases it at
         * once.
         */
        public void pullFrame()
        {
            LOG.trace("pulling from context {}, buffer # {}", index, bufferIndex);

            MediaBuffer buffer = frameIterator.next();
            LOG.trace("Read buffer #{} {} from context {}", bufferIndex, buffer, index);

            // End time is container start plus pts plus duration, e.g. 1.0 + 4.0 + 0.04 = 5.04 s.
            RationalTime bufferPos = RationalTime.of(videoInfo.getStartTime().plus(buffer.getPts().plus(buffer.getDuration())));
            if (bufferPos.isAfter(maxPosition))
            {
                LOG.debug("Max media position now {}, ({})", bufferPos, buffer.getMetadata(Stream2.class).getUri());
                maxPosition = bufferPos;
            }
            
            
            // Buffers from streams that are neither the reference nor a thumbnail stream are
            // released immediately, so they never accumulate.
            if (isRequiredFrame(buffer))
            {
                pendingFrames.add(buffer);
            } else
            {
                buffer.release();
            }

            bufferIndex++;
        }

        public void release(MediaBuffer buffer)
        {
            pendingFrames.remove(buffer);
            buffer.release();
        }

        private boolean isRequiredFrame(MediaBuffer frame)
        {
            URI bufferUri = frame.getMetadata(Stream2.class).getUri();
            return bufferUri.equals(referenceUri) ||
                    (otherUris.contains(bufferUri));
        }

        /**
         * Returns the oldest queued buffer from the reference stream, or null if none is queued.
         */
        public MediaBuffer findReferenceFrame()
        {
            return Iterables.find(pendingFrames, candidate -> candidate.getMetadata(Stream2.class).getUri().equals(referenceUri), null);
        }

        public MediaBuffer findOtherFrame()
        {
            return Iterables.find(pendingFrames, candidate -> otherUris.contains(candidate.getMetadata(Stream2.class).getUri()), null);
        }
    }

}
