/*
 * Decodes RED video frames on the CPU into interleaved pixel buffers at a chosen resolution and
 * pixel format. openStream takes the Clip attached to the input stream and keeps its own reference
 * to it. It also builds an ImageSettingsProvider and an output stream that has the chosen pixel
 * format but no Clip. Each decodeFrame reads the frame number from the input's timestamp, decodes
 * that frame straight into a newly allocated aligned buffer, and wraps it in a Buffer that frees
 * the memory when released. openStream must run before decodeFrame; dispose releases the clip
 * reference and the settings provider.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.base.LifecycleService;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SystemInfo;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.codec.AbstractDecoder;
import de.lanteno.media.av.codec.ApplyMode;
import de.lanteno.media.av.codec.DelayMode;
import de.lanteno.media.av.codec.OpenResult;
import de.lanteno.media.av.stream.Stream;
import de.lanteno.media.av.stream.StreamPredicates;
import de.lanteno.media.av.stream.VideoFrameInfo;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.stream.builder.VideoFrameInfoBuilder;
import de.lanteno.media.av.stream.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.red.Clip;
import de.lanteno.red.DecodeStatus;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.VideoDecodeJob;
import de.lanteno.red.VideoDecodeMode;
import de.lanteno.red.VideoPixelType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides CPU accelerated debayering for red jobs.
 */
public class CpuDecoder extends AbstractDecoder
{
    private static final Logger LOG = LoggerFactory.getLogger(CpuDecoder.class);

    /**
     * Output stream built in openStream. Its time bases stamp every decoded frame.
     */
    private VideoStream stream;
    private Clip clip;
    private ImageSettingsProvider settingsProvider;
    /**
     * Passed on to ImageSettingsProvider. The constructor docs describe it as choosing whether
     * settings are reloaded for every frame or loaded once.
     */
    private final boolean autoUpdate;

    /**
     * Creates a new RED CPU decoder.
     *
     * @param autoUpdate determines if image settings are loaded for each frame or only once
     */
    CpuDecoder(boolean autoUpdate)
    {
        // Passes the processor count, BGRA and EIGHTH to the base decoder. decodeFrame reads the
        // base decoder's pixel format and decode resolution settings on every call.
        super(SystemInfo.getProcessorCount(), PixelFormat.BGRA, DecodeResolution.EIGHTH);
        this.autoUpdate = autoUpdate;
    }

    @Override
    public OpenResult openStream(Stream stream)
    {
        Preconditions.checkArgument(StreamPredicates.isRedVideoStream().apply(stream),
                                    "Unsupported stream %s", stream);
        // The configured pixel format must be one of RGB48LE, BGR24 or BGRA.
        Preconditions.checkArgument(getSupportedPixelFormats().contains(getPixelFormat().getValue()));

        VideoStream videoStream = (VideoStream) stream;
        // This decoder owns the retained reference and gives it back in dispose.
        this.clip = videoStream.getAttachment(Clip.class).retain();
        Preconditions.checkNotNull(this.clip, "No clip found in input stream");

        this.settingsProvider = new ImageSettingsProvider(this.clip, this.autoUpdate);
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.from(videoStream);
        // The Clip attachment is dropped so downstream stages receive plain pixel frames.
        builder.removeAttachment(Clip.class);
        builder.setPixelFormat(getPixelFormat().getValue());
        this.stream = builder.build();

        return OpenResult.of(this.stream, ApplyMode.APPLY, DelayMode.DELAY);
    }

    @Override
    public synchronized Buffer decodeFrame(Buffer input)
    {
        // A null input or a disposed decoder yields no frame. Nothing is buffered, so there is
        // nothing to drain.
        if (input == null || this.clip == null)
        {
            return null;
        }

        // The timestamp value is used directly as a frame number, matching ClipSource, which
        // stamps frame n with value n.
        long frameNumber = input.getTimestamp().value;

        VideoDecodeMode decodeMode = VideoDecodeMode.fromDecodeResolution(getDecodeResolution().getValue());
        VideoPixelType pixelType = VideoPixelType.fromPixelFormat(getPixelFormat().getValue());

        // Dimensions follow the current resolution setting. For example, with a scale factor of
        // 0.5 a 4096 × 2160 clip decodes to 2048 × 1080; the cast drops any fraction.
        long width = (long) (this.clip.getWidth() * decodeMode.getScaleFactor());
        long height = (long) (this.clip.getHeight() * decodeMode.getScaleFactor());
        long size = pixelType.bytesPerFrame(width, height);
        // set up the buffer with a 16 byte alignment
        final BytePointer data = STDLib.alignedMalloc(size, 16).asBytePointer();

        VideoDecodeJob decodeJob = VideoDecodeJob.newVideoDecodeJob();
        try
        {
            decodeJob.Mode(decodeMode);
            decodeJob.PixelType(pixelType);
            decodeJob.OutputBuffer(data);
            decodeJob.OutputBufferSize(size);
            // The settings are retained for the job. The finally block releases them together with
            // the job whether the decode succeeds, fails or throws.
            decodeJob.ImageProcessingSettings(this.settingsProvider.getSettings().retain());

            if (this.clip.decodeVideoFrame(frameNumber, decodeJob) == DecodeStatus.DSDecodeFailed)
            {
                LOG.debug("Failed to decode frame number {}", frameNumber);
                // On failure no Buffer owns the memory yet, so it is freed here. On success,
                // ownership passes to the frame's release handler.
                STDLib.alignedFree(data);
                return null;
            }
        }
        finally
        {
            ImageProcessingSettings.safeReleaseImageProcessingSetttings(decodeJob.ImageProcessingSettings());
            VideoDecodeJob.safeDeleteVideoDecodeJob(decodeJob);
        }

        long video_pts = frameNumber;

        final MediaValue timestamp = MediaValue.of(video_pts, this.stream.getTimeBase());
        final MediaValue duration = MediaValue.of(1, this.stream.getFrameTimeBase());

        final VideoFrameInfoBuilder output = new VideoFrameInfoBuilder();
        output.setTimestamp(timestamp);
        output.setDuration(duration);
        output.setKeyFrame(true);
        output.setWidth((int) width);
        output.setHeight((int) height);
        output.setPixelFormat(getPixelFormat().getValue());
        output.setSampleAspectRatio(this.stream.getSampleAspectRatio());
        // The frame has a single plane whose row stride comes from the pixel type. checkedCast
        // throws if the stride exceeds the int range.
        output.setLineSizes(new int[]{Ints.checkedCast(pixelType.bytesPerRow(width))});

        BufferBuilder frame = new BufferBuilder();
        frame.setData(data.asByteBuffer(size));
        // Clean-up our data buffer when this frame's reference count reaches 0
        frame.setReleaseHandler(() -> STDLib.alignedFree(data));
        frame.setAttachment(VideoFrameInfo.class, output.build());
        frame.setAttachment(Stream.class, this.stream);
        return frame.build();
    }

    @Override
    public synchronized void dispose()
    {
        this.clip = Clip.release(this.clip);
        LifecycleService.dispose(this.settingsProvider);
    }

    @Override
    public List<DecodeResolution> getSupportedResolutions()
    {
        return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER,
                                DecodeResolution.EIGHTH, DecodeResolution.SIXTEENTH);
    }

    @Override
    public List<PixelFormat> getSupportedPixelFormats()
    {
        return ImmutableList.of(PixelFormat.RGB48LE, PixelFormat.BGR24, PixelFormat.BGRA);
    }
}
