/*
 * Decodes the frames of a clip asynchronously on GPU devices, using a fixed pool of reusable
 * decode jobs. configure must run before decode. It checks the incoming stream, builds the output
 * stream description, creates the decoder and fills the pool with one job per available processor.
 * Each decode call moves a free job into pendingJobs for the incoming frame. It returns a finished
 * frame only from the head of that queue, so output keeps input order and lags behind it.
 * releaseJob returns used jobs to the pool, reset waits for and recycles every pending job, and
 * dispose frees everything, after which decode returns null.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.red.Clip;
import de.lanteno.red.CudaDeviceInfo;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.OpenCLDeviceInfo;
import de.lanteno.red.R3DDecodeJob;
import de.lanteno.red.R3DDecoder;
import de.lanteno.red.R3DDecoderOptions;
import de.lanteno.red.VideoDecodeMode;
import de.lanteno.red.VideoPixelType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpuVideoDecoder extends DecoderFilter {

    /**
     * Sets how many jobs configure creates, and therefore how many frames can be decoding at the
     * same time.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors();
    private static Logger LOG = LoggerFactory.getLogger(GpuVideoDecoder.class);

    private VideoStream stream;
    private Clip clip;
    private R3DDecoder decoder;
    private VideoPixelType pixelType;
    private Supplier<ImageProcessingSettings> settingsSupplier;
    /**
     * Jobs ready for reuse. submitFrame takes one and releaseJob gives it back, so the jobs in
     * this queue and in pendingJobs together stay at THREAD_COUNT.
     */
    private Queue<R3DDecodeJob> freeJobs = new LinkedList<>();
    /**
     * Submitted jobs in submission order. Only the head is ever examined, so a later job that
     * finishes early waits until every earlier frame has been returned.
     */
    private BlockingQueue<R3DDecodeJob> pendingJobs = new LinkedBlockingQueue<>();
    private final boolean frameAware;
    private boolean disposed;


    @Override public List<DecodeResolution> getSupportedResolutions() {
        return ImmutableList.of(
                DecodeResolution.FULL,
                DecodeResolution.HALF,
                DecodeResolution.QUARTER,
                DecodeResolution.EIGHTH,
                DecodeResolution.SIXTEENTH);
    }

    @Override public List<PixelFormat> getSupportedPixelFormats() {
        return ImmutableList.of(PixelFormat.RGB48LE, PixelFormat.BGR24, PixelFormat.BGRA);
    }

    GpuVideoDecoder(boolean frameAware) {
        // The base filter starts with BGRA output at EIGHTH resolution.
        super(STDLib.ByteBufferAllocator.getInstance(), PixelFormat.BGRA, DecodeResolution.EIGHTH);
        this.frameAware = frameAware;
    }


    @Override public StageResult configure(Stream2 stream) {
        Preconditions.checkArgument(StreamPredicates.videoStreams().apply(stream),
                "Unsupported stream %s", stream);
        // The pixel format chosen through getPixelFormat must be one that getSupportedPixelFormats offers.
        Preconditions.checkArgument(getSupportedPixelFormats().contains(getPixelFormat().getValue()));
        VideoStream videoStream = (VideoStream) stream;
        // The Clip handle reaches this filter as an extension of the incoming video stream;
        // configure fails if it is absent.
        clip = videoStream.unwrap(Clip.class);
        Preconditions.checkNotNull(clip, "No clip found in input stream");
        VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        videoStreamBuilder.fromVideoStream(videoStream);
        // Downstream stages get the decoded stream without the Clip extension and with its pixel
        // format replaced by the chosen one.
        videoStreamBuilder.removeExtensionType(Clip.class);
        videoStreamBuilder.setPixelFormat(getPixelFormat().getValue());
        // Computed once here and then used for every job and every buffer size, so a later change
        // of pixel format has no effect until configure runs again.
        this.pixelType = VideoPixelType.fromPixelFormat(getPixelFormat().getValue());
        this.stream = videoStreamBuilder.buildVideoStream();
        this.decoder = createDecoder();
        Preconditions.checkNotNull(decoder, "Failed to create R3DDecoder");

        this.settingsSupplier = frameAware ? new FrameAwareSettingsSupplier(clip) : new SimpleSettingsSupplier(clip);

        // Jobs are created up front, so decode never allocates a job of its own.
        for (int i = 0; i < THREAD_COUNT; i++) {
            freeJobs.add(createJob(clip, pixelType));
        }

        // DELAY is passed because a frame's output comes out one or more calls after its input.
        return StageResult.of(this.stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    // Uses all CUDA devices; falls back to OpenCL devices only when no CUDA device exists.
    private static R3DDecoder createDecoder() {
        R3DDecoderOptions options = R3DDecoderOptions.create();
        List<CudaDeviceInfo> deviceList = options.getCudaDeviceList();
        for (CudaDeviceInfo info : deviceList) {
            if (LOG.isDebugEnabled()) { LOG.debug("Using cuda device '{}'", info.name()); }
            options.useCudaDevice(info);
        }
        List<OpenCLDeviceInfo> openClDeviceInfos = options.getOpenCLDeviceList();
        if (deviceList.isEmpty()) {
            for (OpenCLDeviceInfo info : openClDeviceInfos) {
                if (LOG.isDebugEnabled()) { LOG.debug("Using opencl device '{}'", info.name()); }
                options.useOpenCLDevice(info);
            }
        }
        // The options are released in the finally block whether create returns or throws.
        try {
            return R3DDecoder.create(options);
        } finally {
            R3DDecoderOptions.release(options);
        }
    }

    private static R3DDecodeJob createJob(Clip clip, VideoPixelType pixelType) {
        R3DDecodeJob job = R3DDecoder.createDecodeJob();
        job.clip(clip);
        job.pixelType(pixelType);
        // Every job decodes video track 0.
        job.videoTrackNo(0);
        return job;
    }

    @Nonnull
    private R3DDecodeJob takeFreeJob() {
        return freeJobs.poll();
    }

    private void releaseJob(@Nonnull R3DDecodeJob job) {
        // Balances the retain() done in submitFrame. The output buffer is not freed here: toBuffer
        // hands its freeing to the MediaBuffer, and reset frees it directly.
        ImageProcessingSettings.safeReleaseImageProcessingSetttings(job.imageProcessingSettings());
        job.reset();
        freeJobs.offer(job);
   }

    /**
     * Submits the incoming frame to the decoder before taking the oldest pending one. Waits for
     * that job only at the end of input or when no free job is left.
     */
    @Override
    public synchronized MediaBuffer decode(MediaBuffer q) {
        if (disposed) {
            return null;
        }
        if (null != q) {
            submitFrame(q);
        }
        // Worked case with THREAD_COUNT 4: the first three frames each submit a job and return
        // only a head job that is already complete, often null. The fourth call empties the pool,
        // so it waits for the first frame. A null input submits nothing and waits for the oldest
        // pending job, so repeated null calls drain the queue one frame at a time and then return
        // null.
        return takeDecoded(q == null || freeJobs.isEmpty());
    }

    private void submitFrame(MediaBuffer q) {
        if (null == q) {
            return;
        }
        R3DDecodeJob job = takeFreeJob();
        VideoDecodeMode mode = VideoDecodeMode.fromDecodeResolution(getDecodeResolution().getValue());
        // Output size is the clip size times the mode's scale factor, truncated. For example, a
        // width of 4096 with a factor of 0.125 gives 512.
        long width = (long) (clip.width() * mode.getScaleFactor());
        long height = (long) (clip.height() * mode.getScaleFactor());
        job.mode(mode);
        job.bytesPerRow(pixelType.bytesPerRow(width));
        long bufferSize = pixelType.bytesPerFrame(width, height);
        // The buffer is 16-byte aligned and sized for the whole frame. It lives on with the
        // returned MediaBuffer or is freed by reset.
        job.outputBuffer(STDLib.alignedMalloc(bufferSize, 16L).asBytePointer());
        job.outputBufferSize(bufferSize);
        // The input pts ticks are used as the frame number, so the input must count pts in frames.
        // toBuffer turns the number back into a pts using the stream time base.
        job.videoFrameNo(q.getPts().ticks);
        job.imageProcessingSettings(settingsSupplier.get().retain());
        // Marks the job complete once the decoder reports a result; takeDecoded relies on this
        // flag.
        job.callback((job1, result) -> job1.complete());
        decoder.decode(job);
        pendingJobs.offer(job);
    }

    private MediaBuffer takeDecoded(boolean directlyRequested) {
        // peek rather than poll keeps an unfinished job at the head for a later call.
        R3DDecodeJob job = pendingJobs.peek();
        if (null == job) {
            return null;
        }
        if (directlyRequested) {
            job.waitForCompletion();
        }
        if (job.isComplete()) {
            MediaBuffer buffer = toBuffer(job);
            // This poll removes the same job that peek returned, because all callers hold the
            // instance lock.
            releaseJob(pendingJobs.poll());
            return buffer;
        }
        return null;
    }

    private MediaBuffer toBuffer(R3DDecodeJob job) {
        long frameNo = job.videoFrameNo();
        VideoDecodeMode mode = job.mode();
        VideoPixelType pixelType = job.pixelType();
        // Recomputed from the job's own mode, so the frame size matches the buffer even if the
        // decode resolution changed after submission.
        long width = (long) (clip.width() * mode.getScaleFactor());
        long height = (long) (clip.height() * mode.getScaleFactor());
        TimeValue pts = TimeValue.of(frameNo, stream.getTimeBase());
        TimeValue duration = TimeValue.ofRate(1, stream.getFrameRate());
        VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
        frameBuilder.setPts(pts);
        frameBuilder.setDuration(duration);
        frameBuilder.setKeyFrame(true);
        frameBuilder.setWidth((int) width);
        frameBuilder.setHeight((int) height);
        frameBuilder.setPixelFormat(pixelType.toPixelFormat());
        frameBuilder.setColorRange(stream.getColorRange());
        // A single plane whose stride is the row size; checkedCast throws if that size exceeds the
        // int range.
        frameBuilder.setStrides(new int[] {Ints.checkedCast(job.bytesPerRow())});
        long bufferSize = job.outputBufferSize();
        BytePointer buffer = job.outputBuffer();
        MediaBufferBuilder builder = new MediaBufferBuilder();

        builder.setBuffers(buffer.asByteBuffer(bufferSize));
        // The MediaBuffer receives the callback that frees the native output buffer, which ties
        // the buffer's freeing to the frame rather than to the job.
        builder.setFlags(() -> STDLib.alignedFree(buffer));
        builder.setMetadata(FrameParameters.class, frameBuilder.build());
        builder.setMetadata(Stream2.class, stream);
        return builder.create();
    }

    @Override
    public synchronized void reset() {
        List<R3DDecodeJob> jobs = new ArrayList<>();
        // Each drained job is awaited before its buffer is freed, because the decoder may still be
        // writing into that buffer.
        pendingJobs.drainTo(jobs);
        for (R3DDecodeJob job : jobs) {
            job.waitForCompletion();
            STDLib.alignedFree(job.outputBuffer());
            releaseJob(job);
        }
    }

    @Override
    public synchronized void dispose() {
        reset();
        // reset has just moved every pending job back into freeJobs, so this loop releases all
        // jobs.
        freeJobs.forEach(R3DDecoder::releaseDecodeJob);
        freeJobs = null;
        decoder = R3DDecoder.release(decoder);
        clip = Clip.safeRelease(clip);
        if (settingsSupplier instanceof Disposable) {
            ((Disposable) settingsSupplier).dispose();
        }
        disposed = true;
    }
}
