package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.media.av.opencl.jni.cl_mem;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Wraps a native debayer job. waitForCompletion runs the native completion step once on the common
 * pool, and later calls wait on that same run.
 */
public class DebayerOpenCLJob {

    final long peer;
    /**
     * volatile because a pool thread sets it and other threads read it through isCompleted.
     */
    private volatile boolean completed;
    /**
     * Never interpreted here; only stored and returned.
     */
    private Object userData;
    private CompletableFuture<Void> future;

    DebayerOpenCLJob(long peer) {
        this.peer = peer;
    }

    /**
     * Set some user data in the job.
     *
     * @param data user data
     */
    public void setUserData(Object data) {
        this.userData = data;
    }

    /**
     * @param <T> the type to cast the user data to
     * @return the user data
     */
    @SuppressWarnings("unchecked")
    public <T> T getUserData() {
        // Unchecked cast, so a wrong T fails with ClassCastException at the caller's assignment.
        return (T) this.userData;
    }

    /**
     * @param job the job to get the result from
     * @return the result frame size
     */
    public static long resultFrameSize(DebayerOpenCLJob job) {
        // job must be non-null.
        return ResultFrameSize(job.peer);
    }

    public static native long ResultFrameSize(long job);

    private void startAsync() {
        // Guards against starting a second native run for the same job.
        if(future != null) {
            throw new IllegalStateException("completeAsync may only be called once");
        }
        // completed becomes true only after completeAsync returns normally.
        future = CompletableFuture.runAsync(() -> completeAsync(peer))
                .thenRun(() -> this.completed = true);
    }

    /** Blocking call to complete the OpenCL stage of the job */
    public synchronized void waitForCompletion() {
        if(future == null) {
            startAsync();
        }
        try {
            future.get();
        } catch (InterruptedException e) {
            // An interrupt while waiting is turned into an unchecked RuntimeException.
            throw new RuntimeException("Interrupting DebayerOpenCLJob "
                    + "while waiting for completion is not supported");
        } catch (ExecutionException e) {
            // A native failure surfaces as an AssertionError that carries the cause.
            throw new AssertionError("completeAsync(peer) should never throw an exception", e);
        }
    }

    private static native void completeAsync(long job);

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Set the raw frame buffer in host memory.
     */
    public void setRawHostMem(BytePointer data) {
        // data must be non-null.
        raw_host_mem(peer, data.getPeer());
    }

    private static native void raw_host_mem(long job, long data);

    /**
     * @param data raw data in GPU device memory, instead of a host
     * memory buffer.
     */
    public void setRawDeviceMem(cl_mem data) {
        raw_device_mem(peer, data.getPeer());
    }

    private static native void raw_device_mem(long job, long data);

    public cl_mem getRawDeviceMem() {
        // Returns a new cl_mem wrapper on every call.
        return new cl_mem(raw_device_mem(peer));
    }

    private static native long raw_device_mem(long j);

    public void setOutputDeviceMemSize(long sizeInBytes) {
        output_device_mem_size(peer, sizeInBytes);
    }

    private static native void output_device_mem_size(long j, long w);

    public long getOutputDeviceMemSize() {
        return output_device_mem_size0(peer);
    }

    private static native long output_device_mem_size0(long j);

    /**
     * Set the output device memory.
     */
    public void setOutputDeviceMem(cl_mem data) {
        output_device_mem(peer, data.getPeer());
    }

    private static native void output_device_mem(long j, long w);

    public cl_mem getOutputDeviceMem() {
        return new cl_mem(output_device_mem(peer));
    }

    private static native long output_device_mem(long j);

    /**
     * Set the mode of operation for the debayer pipeline.
     */
    public void setMode(VideoDecodeMode mode) {
        // A null mode throws before reaching native code.
        Preconditions.checkNotNull(mode);
        mode(peer, mode.value());
    }

    private static native void mode(long j, int w);

    /** Set the image processing parameters */
    public void setImageProcessingSettings(ImageProcessingSettings imageProcessingSettings) {
        // The settings must be non-null.
        imageProcessingSettings(peer, imageProcessingSettings.getPeer());
    }

    private static native void imageProcessingSettings(long j, long w);

    /**
     * Set the video pixel type of the final image.
     */
    public void setPixelType(VideoPixelType pixelType) {
        // A null pixel type throws before reaching native code.
        Preconditions.checkNotNull(pixelType);
        pixelType(peer, pixelType.value());
    }

    private static native void pixelType(long j, int w);
}
