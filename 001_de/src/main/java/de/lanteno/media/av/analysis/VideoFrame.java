/*
 * Represents one video frame of an analysis result, holding its FrameParameters, an optional
 * histogram and an optional in-memory screen dump. getScreenDump hands out the held dump with an
 * extra reference. Without a held dump, it reads the stored frame_ PNG back through a pipeline
 * built from the owner's source. dispose releases the held dump. The raw and image files sit side
 * by side in the stream folder under the same six-digit index.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.base.Disposables;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsNode;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

public class VideoFrame extends MediaSample implements Disposable {

    final AnalysisResult owner4;

    private final FrameParameters metadata;

    /**
     * Reference-counted buffer set by setScreenDump; the frame keeps one reference and gives it
     * back in dispose.
     */
    private MediaBuffer screenDump;

    private Histogram analysis;

    VideoFrame(AnalysisResult owner, Stream2 stream, FrameParameters frame, int index, long size) {
        // The frame's PTS serves as the sample timebase and the size is stored as the timestamp.
        super(owner, stream, index, frame.getPts(), size);
        this.owner4 = owner;
        this.metadata = frame;

    }

    public FrameParameters getMetadata() {
        return metadata;
    }

    public VideoStream getVideoStream() {
        return (VideoStream) getStream();
    }

    public Histogram getAnalysis() {
        return analysis;
    }

    void setAnalysis(Histogram analysis) {
        this.analysis = analysis;
    }

    void setScreenDump(MediaBuffer dump) {
        this.screenDump = dump;
    }

    /**
     * Returns the PTS converted by toSeconds, not a span between frames.
     */
    public long getDuration() {
        return metadata.getPts().toSeconds();
    }

    /**
     * Seconds since the context start time: PTS 12.5 s with start 10 s gives 2.5.
     */
    public double getTimeOffset() {
        return metadata.getPts().getSeconds() - owner4.startTime.getSeconds();
    }


    @Override
    public RegularFile getDataFile() {
        return getStreamDir().resolveFile("raw_" + getIndexFormat().format(index) + ".dat");
    }

    /**
     * Only builds the path inside the stream folder; the image file itself is neither checked nor
     * written here.
     */
    public RegularFile getFrameImage() {
        return getStreamDir().resolveFile("frame_" + getIndexFormat().format(index) + ".png");
    }

    @MethodMarker()
    public MediaBuffer getScreenDump() {
        // retain gives the caller its own reference, which the caller must release, while the
        // frame's reference stays until dispose.
        if (screenDump != null) {
            screenDump.retain();
            return screenDump;
        } else {
            RegularFile rawImage = getFrameImage();
            Preconditions.checkState(rawImage != null, "No screendump available, check analysis options");
            owner4.logger.trace("Reading screen dump from {}", FileUtils.fromResource((FsNode) rawImage).getAbsolutePath());
            return runPipeline(rawImage);
        }
    }

    /**
     * Chains the owner's source pipeline for the input, a video job, the channel layout and a
     * buffer sink, then returns the sink's buffer. The pipeline is disposed in finally, also when
     * building throws.
     */
    private MediaBuffer runPipeline(IoSource input) {
        AVPipelineImpl p = null;

        try {
            // read the stored frame image back through a pipeline into a buffer sink
            PipelineBuilder pb = new PipelineBuilder();
            pb.addElement(owner4.source.createPipeline(input));
            pb.addElement(owner4.source.createJob(MediaType.VIDEO));
            pb.addElement(owner4.source.getChannelLayout());
            PipelineBuffers videoBufferSink = new PipelineBuffers();

            pb.addElement(videoBufferSink);
            p = pb.build();

            return videoBufferSink.getBuffer();
        } finally {
            Disposables.disposeQuietly(p);
        }
    }

    @Override
    public String toString() {
        // The digest prints as hex, or as N/A before setDigest has run.
        return "VideoFrame stream " + stream.getTrackId() + ", " +
        "frame " + index + ", " +
        "md5=" + (digest != null ? LineSeparators.toHex(digest) : "N/A") + ", " +
        "metadata=" + metadata ;
    }

    @Override
    public void dispose() {
        // Does nothing when no dump was set.
        if (screenDump != null) {
            screenDump.release();
        }
    }
}
