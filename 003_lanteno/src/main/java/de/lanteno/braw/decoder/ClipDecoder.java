/*
 * Runs asynchronous RAW frame decoding for one clip, with at most two frames in flight. After the
 * setters, open picks a pipeline and device, creates the codec, opens the clip and registers a
 * callback. queueRead submits a read job for each frame number; onFrameReady turns each finished
 * read into a decode-and-process job, and onImageProcessed copies or blits the processed image
 * into host memory or a pooled Metal texture and queues a DecodedFrame. pollFrame hands frames out
 * in the order processing finished. One ReentrantLock guards the job count, the frame queue and
 * the disposed flag, and its conditions let queueRead, pollFrame, flush and dispose wait for jobs.
 */
package de.lanteno.braw.decoder;

import com.google.common.util.concurrent.Uninterruptibles;

import de.lanteno.apple.frameworks.jni.metal.MTLBlitCommandEncoder;
import de.lanteno.apple.frameworks.jni.metal.MTLBuffer;
import de.lanteno.apple.frameworks.jni.metal.MTLCommandBuffer;
import de.lanteno.apple.frameworks.jni.metal.MTLCommandQueue;
import de.lanteno.apple.frameworks.jni.metal.MTLDevice;
import de.lanteno.apple.frameworks.jni.metal.MTLOrigin;
import de.lanteno.apple.frameworks.jni.metal.MTLPixelFormat;
import de.lanteno.apple.frameworks.jni.metal.MTLResourceOptions;
import de.lanteno.apple.frameworks.jni.metal.MTLSize;
import de.lanteno.base.Disposable;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.braw.BlackmagicRawVariantType;
import de.lanteno.braw.ClipProcessingAttribute;
import de.lanteno.braw.Interop;
import de.lanteno.braw.JobListener;
import de.lanteno.braw.Pipeline;
import de.lanteno.braw.RawException;
import de.lanteno.braw.ResolutionScale;
import de.lanteno.braw.ResourceFormat;
import de.lanteno.braw.Variant;
import de.lanteno.braw.IBlackmagicRaw;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.IBlackmagicRawClipProcessingAttributes;
import de.lanteno.braw.IBlackmagicRawConfiguration;
import de.lanteno.braw.IBlackmagicRawFactory;
import de.lanteno.braw.IBlackmagicRawFrame;
import de.lanteno.braw.IBlackmagicRawJob;
import de.lanteno.braw.IBlackmagicRawPipelineDevice;
import de.lanteno.braw.IBlackmagicRawPipelineDeviceIterator;
import de.lanteno.braw.IBlackmagicRawPipelineIterator;
import de.lanteno.braw.IBlackmagicRawProcessedImage;
import de.lanteno.braw.IID;
import de.lanteno.braw.IUnknown;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.objc.id;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.media.av.opencl.jni.cl_map_flags;
import de.lanteno.media.av.opencl.jni.cl_mem;
import de.lanteno.media.av.opencl.jni.cl_mem_flags;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClipDecoder implements Disposable {

    private static final Logger log = LoggerFactory.getLogger(ClipDecoder.class);

    private final File clipFile;

    /**
     * Null means no preference, in which case selectPipeline takes the first non-CUDA pipeline the
     * iterator reports.
     */
    private Pipeline pipeline = null;

    /**
     * gpuReadback is consulted only on the Metal pipeline: true copies frames into host memory,
     * false blits them into pooled textures.
     */
    private boolean gpuReadback = false;
    private boolean applyLut  = false;

    private IBlackmagicRaw raw;
    private IBlackmagicRawConfiguration configuration;
    private IBlackmagicRawClip clip;
    private IBlackmagicRawClipProcessingAttributes processingAttributes;

    private IBlackmagicRawPipelineIterator pipelineIterator;
    private IBlackmagicRawPipelineDeviceIterator deviceIterator;
    /**
     * Holds the device's context and queue handles, which the OpenCL and Metal copy paths cast to
     * their native types.
     */
    private IBlackmagicRawPipelineDevice.PipelineBinding pipelineDeviceHandles;

    /**
     * One slot covers a frame from the submission of its read job until its process job ends,
     * because a successful read hands its slot on to the process job without calling finishJob.
     */
    private final int maxInFlight = 2;
    private int inFlightJobs = 0;

    /**
     * Touched only while the lock is held; frames are added in onImageProcessed and removed in
     * pollFrame or flush.
     */
    private final Queue<DecodedFrame> frameQueue = new LinkedList<>();

    /**
     * Carried as job user data from the read job to the decode-and-process job, so that both
     * callbacks know which frame index they serve.
     */
    private static class FrameToken {
        private final long frameIndex;

        private FrameToken(long frameIndex) {
            this.frameIndex = frameIndex;
        }

        public long getFrameIndex() {
            return frameIndex;
        }
    }

    /**
     * slotFreed is signalled on every finishJob. allJobsDone is signalled when the count reaches
     * zero. frameReady is signalled when a frame is queued or a job ends without success, so a
     * waiting pollFrame wakes either way.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition slotFreed    = lock.newCondition();
    private final Condition allJobsDone  = lock.newCondition();
    private final Condition frameReady   = lock.newCondition();

    /**
     * flushing is volatile and set under the lock in flush; callbacks that see it true finish
     * their job as interrupted instead of producing a frame.
     */
    private volatile boolean flushing;
    private boolean disposed;

    /**
     * Created in open only for Metal without readback, and replaced by a resized pool when a
     * processed image has other dimensions.
     */
    private TexturePool metalTexture;

    private ResolutionScale    resolutionScale = ResolutionScale.blackmagicRawResolutionScaleFull;
    private ResourceFormat     resourceFormat = ResourceFormat.blackmagicRawResourceFormatBGRAU8;
    /**
     * Zero or any value above the codec's maximum leaves the codec's own thread setting unchanged.
     */
    private int cpuThreadCount;

    /**
     * Created on the first Metal readback, sized by that frame's resource, and reused for later
     * frames until dispose releases it.
     */
    private MTLBuffer stagingBuffer;

    ClipDecoder(File clipFile) {
        this.clipFile = clipFile;
    }

    /**
     * Has to be called once, after the setters, since it reads pipeline, cpuThreadCount, applyLut,
     * gpuReadback and resourceFormat; it throws IllegalStateException when no usable pipeline
     * exists.
     */
    void open() {
        IBlackmagicRawFactory factory = BlackmagicRawAPIDispatch.getFactory();
        pipelineIterator = factory.createPipelineIterator(Interop.blackmagicRawInteropNone);
        Pipeline pipeline = selectPipeline(this.pipeline, pipelineIterator);
        if (pipeline == null) {
            throw new IllegalStateException("No braw pipeline available");
        }
        IBlackmagicRawPipelineDevice device = BlackmagicRawAPIDispatch.getPipelineDevice(pipeline);
        log.info("Using pipeline [{}], device [{}], instructionSet [{}]", device.getPipelineName(), device.getName(), device.getInstructionSet().label);

        pipelineDeviceHandles = device.getPipeline();

        raw = factory.createCodec();
        configuration = raw.getInterface(IID.IID_IBlackmagicRawConfiguration);
        configuration.setFromDevice(device);

        // The thread count is applied only when it lies between 1 and the codec's maximum.
        if (cpuThreadCount > 0 && cpuThreadCount <= configuration.getMaxCPUThreadCount()) {
            configuration.setCPUThreads(cpuThreadCount);
        }

        clip = raw.openClip(clipFile.getAbsolutePath());
        // The copied attributes are passed to every decode-and-process job, so the LUT mode set
        // below reaches every frame.
        processingAttributes = clip.cloneProcessingAttributes();

        if (applyLut) {
            Variant lutSizeVariant = processingAttributes.getAttribute(ClipProcessingAttribute.blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTSize);
            // The LUT is applied only when the clip carries an embedded one, meaning the size
            // attribute is non-empty; otherwise applyLut has no effect.
            if (lutSizeVariant != null && lutSizeVariant.getType() != BlackmagicRawVariantType.blackmagicRawVariantTypeEmpty) {
                Variant lutTitleVariant = processingAttributes.getAttribute(ClipProcessingAttribute.blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTTitle);
                log.info("Applying embedded LUT [{}], size: [{}]", Variant.toText(lutTitleVariant), Variant.toText(lutSizeVariant));
                processingAttributes.setAttribute(ClipProcessingAttribute.blackmagicRawClipProcessingAttributePost3DLUTMode, Variant.ofString("Embedded"));
            }
        }

        // CPU and OpenCL need no setup here; Metal with readback creates its staging buffer on the
        // first frame.
        switch (pipeline) {
            case blackmagicRawPipelineMetal -> {

                if (!gpuReadback) {
                    metalTexture = createMetalTexture(pipelineDeviceHandles, clip, resourceFormat);
                }
            }
            case blackmagicRawPipelineOpenCL, blackmagicRawPipelineCPU -> {

            }
            default -> {
                throw new IllegalStateException("Unsupported braw pipeline " + pipeline);
            }
        }

        raw.setCallback(new JobListener() {
            @Override
            public void onFrameReady(IBlackmagicRawJob readJob, int result, IBlackmagicRawFrame frame) {
                // Both callbacks take the same lock as queueRead and pollFrame, so the job count
                // and frame queue change only under it.
                lock.lock();
                IBlackmagicRawJob readFrameCompleteJob = null;
                FrameToken token = (FrameToken) readJob.getUserData();
                log.debug("Successfully read frame [{}]", token.getFrameIndex());

                try {
                    RawException.check(result);

                    // During flush or dispose the read ends without a process job, so its slot has
                    // to be finished here or the waiters would never wake.
                    if (flushing || disposed) {
                        log.debug("Skipping ReadComplete for frame [{}], flushing: [{}], disposed: [{}]", token.getFrameIndex(), flushing, disposed);
                        finishJob(readJob.setStatus(IBlackmagicRawJob.JobStatus.INTERRUPTED));
                        return;
                    }

                    frame.setResourceFormat(resourceFormat);
                    frame.setResolutionScale(resolutionScale);

                    // The process job takes over the token and the read's slot; that slot is
                    // finished only when onImageProcessed runs.
                    readFrameCompleteJob = frame.createJobDecodeAndProcessFrame(processingAttributes, null);
                    readFrameCompleteJob.setUserData(token);
                    readFrameCompleteJob.submit();
                } catch (Throwable e) {
                    log.error("IBlackmagicRawCallback.ReadComplete failed: ", e);
                    // A failed read finishes its slot with ERROR, which also wakes a pollFrame
                    // waiting on frameReady.
                    finishJob(readJob.setStatus(IBlackmagicRawJob.JobStatus.ERROR));
                    IUnknown.releaseQuietly(readFrameCompleteJob);
                    return;
                }
                finally {

                    // Runs on every exit, including the early returns, so the read job is always
                    // released once its callback is done.
                    readJob.setUserData(null);
                    IUnknown.releaseQuietly(readJob);
                    lock.unlock();
                }
            }

            @Override
            public void onJobDone(IBlackmagicRawJob job, int result) {
            }

            @Override
            public void onImageProcessed(IBlackmagicRawJob completeJob, int result, IBlackmagicRawProcessedImage processedImage) {
                FrameToken token = (FrameToken) completeJob.getUserData();
                lock.lock();
                log.debug("Successfully processed frame: [{}]", token.getFrameIndex());

                try {
                    RawException.check(result);

                    // The INTERRUPTED status makes finishJob in the finally block signal
                    // frameReady, because no frame is queued.
                    if (flushing || disposed) {
                        log.debug("Skipping ProcessComplete for frame [{}], flushing: [{}], disposed: [{}]", token.getFrameIndex(), flushing, disposed);
                        completeJob.setStatus(IBlackmagicRawJob.JobStatus.INTERRUPTED);
                        return;
                    }

                    Disposable hostFrame = null;

                    int size = processedImage.getResourceSizeBytes();
                    // On the CPU pipeline the resource is host memory, copied into a 16-byte
                    // aligned buffer owned by the frame.
                    if (Pipeline.blackmagicRawPipelineCPU == pipeline) {
                         hostFrame = new CpuBuffer(size, 16);
                        STDLib.memcpy(((CpuBuffer) hostFrame).pointer, processedImage.getResource(), size);
                    } else if (Pipeline.blackmagicRawPipelineOpenCL == pipeline) {
                        hostFrame = new CpuBuffer(size, 16);


                        cl_context context = cl_context.cast(pipelineDeviceHandles.context);
                        cl_command_queue queue = cl_command_queue.cast(pipelineDeviceHandles.queue);

                        cl_mem src = cl_mem.cast(processedImage.getResource());

                        // The device buffer wraps the host allocation; the copy, then a blocking
                        // map (the true argument), leaves the processed pixels in host memory
                        // before the frame is queued.
                        cl_mem deviceMem = CL.createBuffer(context, size, ((CpuBuffer)hostFrame).pointer, new cl_mem_flags[]{cl_mem_flags.CL_MEM_READ_ONLY, cl_mem_flags.CL_MEM_USE_HOST_PTR});

                        CL.enqueueCopyBuffer(queue, src, deviceMem, 0L, 0L, size);
                        CL.enqueueMapBuffer(queue, deviceMem, true, 0L, size, new cl_map_flags[]{cl_map_flags.CL_MAP_READ});
                        CL.enqueueUnmapMemObject(queue, deviceMem, ((CpuBuffer)hostFrame).pointer);
                        CL.releaseMemObject(deviceMem);
                    } else if (Pipeline.blackmagicRawPipelineMetal == pipeline) {
                        MTLCommandQueue queue = MTLCommandQueue.cast(pipelineDeviceHandles.queue);
                        MTLCommandBuffer commandBuffer = queue.commandBuffer();

                        MTLBlitCommandEncoder blitCommandEncoder = commandBuffer.blitCommandEncoder();
                        MTLBuffer metalResource = MTLBuffer.cast(processedImage.getResource());

                        MTLSize sizeStruct = null;
                        MTLOrigin mtlOrigin = null;

                        try {
                            // Readback path: blit into a managed staging buffer, synchronize it so
                            // GPU writes become visible to the CPU, wait for completion, then copy
                            // into a host buffer.
                            if (gpuReadback) {
                                if (stagingBuffer == null) {
                                    stagingBuffer = queue.device().newBufferWithLength_options(size, MTLResourceOptions.MTLResourceStorageModeManaged);
                                }

                                blitCommandEncoder.copyFromBuffer_sourceOffset_toBuffer_destinationOffset_size(
                                        metalResource,
                                        0,
                                        stagingBuffer,
                                        0,
                                        processedImage.getResourceSizeBytes()
                                );

                                blitCommandEncoder.synchronizeResource(stagingBuffer);

                                blitCommandEncoder.endEncoding();
                                commandBuffer.commit();

                                commandBuffer.waitUntilCompleted();

                                hostFrame = new CpuBuffer(size, 16);
                                STDLib.memcpy(((CpuBuffer) hostFrame).pointer, stagingBuffer.contents(), size);
                            } else {
                                // The native MTLSize and MTLOrigin structs are freed in the
                                // finally block below; on the readback path they stay null.
                                sizeStruct = STDLib.allocateArray(1L, MTLSize.class).get();
                                mtlOrigin = STDLib.allocateArray(1L, MTLOrigin.class).get();

                                int width = processedImage.getWidth();
                                int height = processedImage.getHeight();

                                // For example, a change from full to half resolution shrinks the
                                // processed image, and the pool is rebuilt at the new size.
                                if ((metalTexture.width != width) || (metalTexture.height != height)) {
                                    metalTexture = metalTexture.withSize(width, height);
                                }
                                hostFrame = metalTexture.acquire();

                                // The rows of the source buffer are packed, so a 1920-pixel-wide
                                // BGRA image gives 7680 bytes per row.
                                int bytesPerRow = width * resourceFormat.toPixelFormat().getBytesPerPixel();

                                sizeStruct.width(width);
                                sizeStruct.height(height);
                                sizeStruct.depth(1);

                                blitCommandEncoder.copyFromBuffer_sourceOffset_sourceBytesPerRow_sourceBytesPerImage_sourceSize_toTexture_destinationSlice_destinationLevel_destinationOrigin(
                                        metalResource,
                                        0,
                                        bytesPerRow,
                                        processedImage.getResourceSizeBytes(),
                                        sizeStruct,
                                        ((PooledTexture)hostFrame).texture,
                                        0,
                                        0,
                                        mtlOrigin
                                );

                                blitCommandEncoder.endEncoding();
                                // Unlike the readback path, this commit is not waited on before
                                // the texture is queued.
                                commandBuffer.commit();
                            }
                        } finally {
                            // Runs on both Metal paths, even when an encode step throws.
                            id.safeRelease(metalResource);
                            id.safeRelease(blitCommandEncoder);
                            id.safeRelease(commandBuffer);
                            id.safeRelease(queue);

                            STDLib.freeStruct(sizeStruct);
                            STDLib.freeStruct(mtlOrigin);
                        }
                    }

                    DecodedFrame frame = new DecodedFrame(
                            token.getFrameIndex(),
                            processedImage.getWidth(),
                            processedImage.getHeight(),
                            processedImage.getResourceSizeBytes(),
                            hostFrame
                    );

                    // Queued and signalled under the lock, so a pollFrame waiting on frameReady
                    // sees the new frame.
                    frameQueue.offer(frame);
                    frameReady.signalAll();

                    completeJob.setStatus(IBlackmagicRawJob.JobStatus.SUCCESS);
                } catch (Exception e) {
                    completeJob.setStatus(IBlackmagicRawJob.JobStatus.ERROR);
                    log.error("IBlackmagicRawCallback.ProcessComplete failed: ", e);
                }
                finally {
                    // This is the one place a frame's slot is released after a successful read,
                    // whether the frame was produced, skipped or failed.
                    finishJob(completeJob);
                    IUnknown.releaseQuietly(completeJob);
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Walks the iterator from its current entry, using do-while because the first entry is read
     * before next() is called; a next() result of 0 means another entry exists. It returns the
     * requested pipeline when found, else the first non-CUDA one. For example, with Metal, OpenCL
     * and CPU reported, a CPU request returns CPU and a null request returns Metal; a CUDA request
     * never matches, since CUDA entries are skipped.
     */
    private static Pipeline selectPipeline(Pipeline pipeline, IBlackmagicRawPipelineIterator iterator) {
        // CUDA pipelines are never used
        List<Pipeline> availablePipelines = new ArrayList<>();

        do {
            Pipeline p = iterator.getPipeline();
            // Prefer explicitly set pipeline
            if (Pipeline.blackmagicRawPipelineCUDA != p) {
                if (pipeline == p) {
                    return p;
                }
                availablePipelines.add(p);
            }
        } while(iterator.next()==0);
        // Return the first available pipeline other than CUDA, or null if there is none
        return availablePipelines.isEmpty() ? null : availablePipelines.getFirst();
    }

    /**
     * Only BGRA 8-bit is accepted, so RGB48LE on Metal without readback makes open throw; the pool
     * holds 4 textures at the clip's full size.
     */
    private TexturePool createMetalTexture(IBlackmagicRawPipelineDevice.PipelineBinding pipeline, IBlackmagicRawClip clip, ResourceFormat format)
    {
        if (format == ResourceFormat.blackmagicRawResourceFormatBGRAU8)
        {
            MTLPixelFormat pixelFormat = MTLPixelFormat.MTLPixelFormatBGRA8Unorm;
            MTLDevice device = MTLCommandQueue.cast(pipeline.queue).device();
            return new TexturePool(device, pixelFormat, clip.getWidth(), clip.getHeight(),4);

        } else
            throw new IllegalArgumentException("Unsupported braw pixel format: " + format);
    }

    void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    void setApplyLut(boolean applyLut) {
        this.applyLut = applyLut;
    }

    void setGpuReadback(boolean gpuReadback) {
        this.gpuReadback = gpuReadback;
    }

    void setResourceFormat(ResourceFormat resourceFormat)
    {
        this.resourceFormat = resourceFormat;
    }

    void setResolutionScale(ResolutionScale resolutionScale) {
        this.resolutionScale = resolutionScale;
    }

    void setCpuThreadCount(int cpuThreadCount)
    {
        this.cpuThreadCount = cpuThreadCount;
    }

    /**
     * Blocks while two frames are in flight. Afterwards it checks flushing and disposed again,
     * because flush or dispose may have begun during the wait. A job is counted only once it was
     * created; if submit throws, finishJob returns the slot, and the exception is not propagated.
     */
    void queueRead(long frameNumber) {
        lock.lock();
        IBlackmagicRawJob job = null;
        try {
            // The wait releases the lock, which lets callbacks finish jobs and signal slotFreed.
            if (inFlightJobs >= maxInFlight) slotFreed.awaitUninterruptibly();

            if (flushing || disposed) {
                return;
            }

            job = clip.createReadFrameJob(frameNumber);
            ++inFlightJobs;
            job.setUserData(new FrameToken(frameNumber));
            job.submit();
        } catch (Exception e) {
            if (job != null) {
                finishJob(job.setStatus(IBlackmagicRawJob.JobStatus.ERROR));
                job.setUserData(null);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Without waiting, returns the head of the queue or null at once. With waiting, it blocks for
     * one signal only when the queue is empty and jobs are in flight; since failed or interrupted
     * jobs also signal, it can return null while other jobs remain. Returns null during flush or
     * after dispose.
     */
    DecodedFrame pollFrame(boolean waitForFrame) {
        lock.lock();
        try {
            if (flushing || disposed) {
                return null;
            }
            if (waitForFrame && frameQueue.isEmpty() && inFlightJobs > 0) {
                frameReady.awaitUninterruptibly();
            }
            DecodedFrame f = frameQueue.poll();
            if (log.isDebugEnabled()) log.debug("Polled queued frame: [{}], blocking: [{}]", (f != null ? f.frameIndex : "n/a"), waitForFrame);
            return f;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is reentrant, so callbacks and queueRead, which already hold it, can call this;
     * each call gives back one slot and wakes queueRead, flush and dispose as needed.
     */
    private void finishJob(IBlackmagicRawJob job) {
        lock.lock();
        try {
            IBlackmagicRawJob.JobStatus status = job.getStatus();
            if (status != IBlackmagicRawJob.JobStatus.SUCCESS) {
                log.debug("Job finished with completion status [{}]", status);
                // A job that ends without success produces no frame, so a waiting poller is woken
                // to avoid blocking forever.
                frameReady.signalAll();
            }
            // Clamped at zero so the count never goes negative.
            inFlightJobs = Math.max(0, inFlightJobs-1);
            job.setUserData(null);
            if (inFlightJobs <= 0) {
                allJobsDone.signalAll();
            }
            slotFreed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets flushing so that callbacks discard their work and queueRead and pollFrame return at
     * once, waits until the count reaches zero, frees queued frames and pooled textures, then
     * flushes the codec's jobs. flushing is cleared again in finally, even on failure.
     */
    void flush() {
        lock.lock();
        try {
            flushing = true;
            if (inFlightJobs > 0) allJobsDone.awaitUninterruptibly();
            // Each queued frame is disposed before the queue is cleared, so its host buffer or
            // texture is released rather than dropped.
            frameQueue.forEach(DecodedFrame::dispose);
            if (metalTexture != null) metalTexture.releaseAll();
            frameQueue.clear();
            raw.flushJobs();
        }
        finally {
            flushing = false;
            lock.unlock();
        }
    }

    @Override
    public void dispose() {
        lock.lock();
        log.info("Disposing decoder, waiting for [{}] running jobs", inFlightJobs);
        if (inFlightJobs > 0) allJobsDone.awaitUninterruptibly();
        try {
            flush();
        } finally {
            disposed = true;
            lock.unlock();
        }
        Uninterruptibles.sleepUninterruptibly(Duration.of(50, ChronoUnit.MILLIS));
        IUnknown.releaseQuietly(clip);
        IUnknown.releaseQuietly(processingAttributes);
        IUnknown.releaseQuietly(configuration);
        IUnknown.releaseQuietly(raw);
        IUnknown.releaseQuietly(pipelineIterator);
        id.safeRelease(stagingBuffer);
    }
}
