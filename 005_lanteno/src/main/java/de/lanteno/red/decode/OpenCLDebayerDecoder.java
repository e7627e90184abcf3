/*
 * Debayers raw RED frames on an OpenCL device, keeping submitted jobs in flight and blocking once
 * two are pending. openStream creates the OpenCL context, command queue, REDCL instance, settings
 * supplier and output stream, so it must run before any decodeFrame. Each input must carry a
 * DebayerTag; it is uploaded to device memory and started as an asynchronous job that holds a
 * reference to the input. Jobs wait in a FIFO queue and only the head is checked, so frames leave
 * in submission order. A finished job is copied back into aligned host memory as an output Buffer,
 * after which its device memory, job and input reference are released; flush and dispose wait for
 * and discard every pending job.
 */
package de.lanteno.red.decode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.codec.ApplyMode;
import de.lanteno.media.av.codec.DelayMode;
import de.lanteno.media.av.codec.FrameProcessor;
import de.lanteno.media.av.codec.OpenResult;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_command_queue_properties;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.media.av.opencl.jni.cl_mem;
import de.lanteno.media.av.opencl.jni.cl_mem_flags;
import de.lanteno.media.av.stream.Stream;
import de.lanteno.media.av.stream.StreamPredicates;
import de.lanteno.media.av.stream.VideoFrameInfo;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.stream.builder.VideoFrameInfoBuilder;
import de.lanteno.media.av.stream.builder.VideoStreamBuilder;
import de.lanteno.red.Clip;
import de.lanteno.red.DebayerOpenCLJob;
import de.lanteno.red.EXT_OCLAPI_1_1;
import de.lanteno.red.ImageProcessingSettings;
import de.lanteno.red.R3DSDK;
import de.lanteno.red.REDCL;
import de.lanteno.red.StatusCheck;
import de.lanteno.red.VideoPixelType;
import de.lanteno.settings.Setting;
import de.lanteno.settings.SettingFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides GPU accelerated debayering for red OpenCL backed jobs.
 */
public class OpenCLDebayerDecoder extends FrameProcessor
{
    /**
     * Number of pending jobs at which decodeFrame waits for the oldest one. The first input
     * returns a frame only if its job has already finished; the second input makes the call block
     * on the first job.
     */
    private static final int MAX_PENDING = 2;

    /**
     * Setting whose default is the pixel format of 16-bit interleaved RGB. openStream reads it
     * once into pixelType.
     */
    private final Setting<PixelFormat> pixelFormat;
    private static final Logger LOG = LoggerFactory.getLogger(OpenCLDebayerDecoder.class);

    private cl_context clContext;
    private cl_command_queue commandQueue;
    private REDCL redcl;
    private Supplier<ImageProcessingSettings> settingsSupplier;
    private VideoPixelType pixelType;
    /**
     * FIFO of submitted jobs. Each job keeps its retained input buffer as user data until
     * releaseJob.
     */
    private final BlockingQueue<DebayerOpenCLJob> pendingJobs = new LinkedBlockingQueue<>();

    private VideoStream outputStream;
    private final boolean autoUpdate;
    /**
     * Set by dispose; once true, decodeFrame returns null. It is read and written only in
     * synchronized methods.
     */
    private boolean disposed;

    /**
     * Creates a new RED GPU decoder.
     *
     * @param autoUpdate whether image settings are updated automatically
     */
    public OpenCLDebayerDecoder(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
        this.pixelFormat = SettingFactory.create("pixelFormat",
                          VideoPixelType.PixelType_16Bit_RGB_Interleaved.toPixelFormat(), false,
                          PixelFormat.class, this);
        if (autoUpdate)
        {
            LOG.debug("Auto-updating image settings");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public OpenResult openStream(Stream stream)
    {
        Preconditions.checkArgument(StreamPredicates.isRedVideoStream().apply(stream),
                                    "Unsupported stream %s", stream);

        // The clip is only handed to the settings provider. Unlike in CpuDecoder, no extra
        // reference is retained.
        final Clip clip = stream.getAttachment(Clip.class);
        Preconditions.checkNotNull(clip, "No clip found in input stream");

        this.clContext = CL.clCreateContext(R3DSDK.getPlatform(),
                                            R3DSDK.getDevice());
        this.commandQueue = CL.clCreateCommandQueue(this.clContext,
                                                    R3DSDK.getDevice(),
                                                    new cl_command_queue_properties[0]);

        // Initialize REDCL using the platform and device
        EXT_OCLAPI_1_1 extOcl = EXT_OCLAPI_1_1.create();
        // The extension object is needed only by REDCL.create. It is released in finally even if
        // creation throws.
        try
        {
            this.redcl = REDCL.create(extOcl);
        }
        finally
        {
            EXT_OCLAPI_1_1.release(extOcl);
        }
        // The result of REDCL's compatibility check against this context and queue goes through
        // StatusCheck.check before any stream is built.
        StatusCheck.check(this.redcl.checkCompatibility2(this.clContext, this.commandQueue));

        VideoStream videoStream = (VideoStream) stream;
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.from(videoStream);
        builder.setPixelFormat(getPixelFormat().getValue());
        // The pixel type is captured here, so later changes to the pixel format setting do not
        // affect an opened stream.
        this.pixelType = VideoPixelType.fromPixelFormat(getPixelFormat().getValue());
        builder.removeAttachment(Clip.class);
        this.outputStream = builder.build();

        // Same provider class as CpuDecoder. submitJob asks it for settings once per job.
        this.settingsSupplier = new ImageSettingsProvider(clip, this.autoUpdate);
        return OpenResult.of(this.outputStream, ApplyMode.APPLY, DelayMode.DELAY);
    }

    @Override
    public synchronized Buffer decodeFrame(Buffer input)
    {
        if (this.disposed)
        {
            return null;
        }

        if (input != null)
        {
            // A null input means draining: nothing is submitted and the head job is waited for.
            // Repeated null calls return the pending frames one by one and then null.
            submitJob(input);
        }
        return pollFrame(input == null || this.pendingJobs.size() >= MAX_PENDING);
    }

    /**
     * Sends a debayering job to the GPU without waiting for its result.
     */
    private void submitJob(Buffer input)
    {
        if (input == null)
        {
            return;
        }
        // The tag supplies the decode mode used here, plus the timestamp, duration and size that
        // toFrame uses later.
        DebayerTag in = input.getAttachment(DebayerTag.class);

        DebayerOpenCLJob job = this.redcl.createDebayerJob();
        job.setMode(in.getMode());
        job.setPixelType(this.pixelType);
        job.setImageProcessingSettings(this.settingsSupplier.get());
        // The retained input keeps the raw host data alive while the job runs. releaseJob drops
        // this reference.
        job.setUserData(input.retain());

        ByteBuffer srcBuffer = input.getData(0);
        job.setRawHostMem(BytePointer.fromByteBuffer(srcBuffer));
        // The output size is computed from the job after its mode and pixel type are set.
        long outputSize = DebayerOpenCLJob.calculateOutputSize(job);

        cl_mem d_srcBuffer = CL.clCreateBuffer(this.clContext, srcBuffer.limit(),
                                               new cl_mem_flags[]{cl_mem_flags.CL_MEM_READ_ONLY});
        job.setRawDeviceMem(d_srcBuffer);
        // The write is blocking and followed by clFinish, so the upload is complete before the
        // asynchronous debayer starts.
        CL.clEnqueueWriteBuffer(this.commandQueue, d_srcBuffer, true, 0, srcBuffer);
        CL.clFinish(this.commandQueue);

        job.setOutputDeviceMem(CL.clCreateBuffer(this.clContext, outputSize,
                                                 new cl_mem_flags[]{cl_mem_flags.CL_MEM_READ_WRITE}));
        job.setOutputDeviceMemSize(outputSize);

        // processJobAsync only starts the job. Completion is observed later through
        // waitForCompletion or isCompleted.
        StatusCheck.check(this.redcl.processJobAsync(this.clContext, this.commandQueue, job));

        // journal the pending job for later
        this.pendingJobs.offer(job);
    }

    /**
     * Checks if a debayered frame is available for output. If the {@code forceReturn} flag
     * is {@code true}, this method may block until a frame is available.
     *
     * @param forceReturn if {@code true} try to access data before returning control
     * @return a next frame candidate or {@code null} if none is available and {@code forceReturn} is {@code false}
     */
    private Buffer pollFrame(boolean forceReturn)
    {
        // check if the next frame is available
        DebayerOpenCLJob job = this.pendingJobs.peek();
        // An empty queue yields null even when forced, which ends a drain.
        if (job == null)
        {
            return null;
        }
        else if (forceReturn)
        {
            job.waitForCompletion();
        }

        // Only the head is tested, so a later job that finishes first still waits its turn.
        if (!job.isCompleted())
        {
            return null;
        }

        final Buffer frame = toFrame(job);
        // toFrame runs before releaseJob because it still reads the input's DebayerTag, and
        // releaseJob gives up the input.
        releaseJob(this.pendingJobs.poll());
        return frame;
    }

    private Buffer toFrame(DebayerOpenCLJob job)
    {
        final Buffer input = (Buffer) job.getUserData();
        final DebayerTag in = input.getAttachment(DebayerTag.class);

        final VideoFrameInfoBuilder output = new VideoFrameInfoBuilder();
        output.setTimestamp(in.getTimestamp());
        output.setDuration(in.getDuration());
        output.setKeyFrame(true);
        output.setWidth(in.getWidth());
        output.setHeight(in.getHeight());
        output.setSampleAspectRatio(this.outputStream.getSampleAspectRatio());
        output.setPixelFormat(this.pixelType.toPixelFormat());
        // Row stride comes from the pixel type and the tag's width; the output is one interleaved
        // plane.
        long outputLineSize = this.pixelType.bytesPerRow(in.getWidth());
        output.setLineSizes(new int[]{(int) outputLineSize});

        // copy GPU results over
        long outputSize = job.getOutputDeviceMemSize();
        // The host copy is 16-byte aligned and sized to the job's device output. The blocking read
        // plus clFinish ensure it is complete before the frame is built.
        ByteBuffer output_host = STDLib.alignedMalloc(outputSize, 16).asByteBuffer(outputSize);
        CL.clEnqueueReadBuffer(this.commandQueue, job.getOutputDeviceMem(), true, 0, output_host);
        CL.clFinish(this.commandQueue);

        BufferBuilder frame = new BufferBuilder();
        frame.setAttachment(VideoFrameInfo.class, output.build());
        frame.setData(output_host);
        // Clean-up our data buffer when this frame's reference count reaches 0
        frame.setReleaseHandler(() -> STDLib.alignedFree(Pointer.fromByteBuffer(output_host)));
        // Re-attaching the tag keeps the frame's timing and size available downstream.
        frame.setAttachment(DebayerTag.class, in);
        frame.setAttachment(Stream.class, this.outputStream);
        return frame.build();
    }

    private void releaseJob(@Nonnull DebayerOpenCLJob job)
    {
        // Device buffers are freed before the job goes back to REDCL. The input is released last,
        // after nothing reads its data.
        cl_mem d_dest = job.getOutputDeviceMem();
        if (d_dest != null)
        {
            CL.clReleaseMemObject(d_dest);
        }

        cl_mem d_src = job.getRawDeviceMem();
        if (d_src != null)
        {
            CL.clReleaseMemObject(d_src);
        }

        this.redcl.releaseJob(job);

        // Release the input frame (this will decrease its reference count)
        Buffer input = (Buffer) job.getUserData();
        if (input != null)
        {
            input.release();
        }
    }

    /**
     * The pixel format produced by this decoder.
     *
     * @return the pixel format setting
     */
    public Setting<PixelFormat> getPixelFormat()
    {
        return this.pixelFormat;
    }

    public List<PixelFormat> getSupportedPixelFormats()
    {
        return ImmutableList.of(PixelFormat.RGB48LE);
    }

    @Override
    public synchronized void flush()
    {
        // Jobs are drained into a list first; then each is waited for and released. Their frames
        // are discarded, and RedDecoder.reset calls this to drop output from before a reset.
        final List<DebayerOpenCLJob> cache = new ArrayList<>();
        this.pendingJobs.drainTo(cache);
        for (DebayerOpenCLJob job : cache)
        {
            job.waitForCompletion();
            releaseJob(job);
        }
    }

    @Override
    public synchronized void dispose()
    {
        /* signal that we would rather stop processing data */
        this.disposed = true;

        /* but also prevent ourselves from getting stuck */
        flush();

        // These are released only after flush, since pending jobs still use the REDCL instance,
        // the queue and device memory.
        this.redcl = REDCL.release(this.redcl);
        // The null checks cover a decoder disposed before openStream ran.
        if (this.clContext != null)
        {
            CL.clReleaseContext(this.clContext);
        }
        if (this.commandQueue != null)
        {
            CL.clReleaseCommandQueue(this.commandQueue);
        }
    }
}
