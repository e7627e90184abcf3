package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeValue;
import de.lanteno.jni.Struct;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** The job type for the Asynchronous API */
public class AsyncDecompressJob extends Struct<AsyncDecompressJob> {

    /**
     * Set by Callback, read when native code invokes callCallback, and cleared by reset.
     */
    private DecodeCallback callback;
    /**
     * lock guards complete; completion is signalled when complete turns true.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition completion = lock.newCondition();
    private boolean complete;

    static {
        // Runs the native initIDs once at class initialization, before any native accessor is
        // used.
        initIDs();
    }

    private static native void initIDs();

    AsyncDecompressJob(long peer) {
        super(peer);
    }


    /** Create a new AsyncDecompressJob instance */
    public static AsyncDecompressJob newAsyncDecompressJob() {
        // Wraps a freshly allocated native job, which is released with safeDelete.
        return new AsyncDecompressJob(newAsyncDecompressJob0());
    }

    private static native long newAsyncDecompressJob0();

    /**
     * Complete
     */
    public void complete() {
        lock.lock();
        this.complete = true;
        // signalAll wakes every thread blocked in waitForCompletion.
        completion.signalAll();
        lock.unlock();
    }

    /**
     * Check if complete
     */
    public boolean isComplete() {
        lock.lock();
        try {
            return this.complete;
        } finally {
            lock.unlock();
        }
    }

    public void waitForCompletion() {
        lock.lock();
        try {
            // Completion may already have been signalled before this call, so the flag is checked
            // before each wait. Interrupts do not end this wait; the thread's interrupt status is
            // kept.
            while(!this.complete) {
                completion.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Call before reusing the job for another decode, so that waitForCompletion blocks again.
     */
    public void reset() {
        this.callback = null;
        lock.lock();
        this.complete = false;
        lock.unlock();
    }

    /**
     * Abort decode of current job
     */
    public void AbortDecode(boolean value) {
        AbortDecode(peer, value);
    }

    private static native void AbortDecode(long peer, boolean value);

    /**
     * Get the clip to be decoded
     */
    public Clip Clip() {
        long clip = Clip(peer);
        // A native 0 maps to null. Otherwise a new Clip wrapper is created, starting with its own
        // reference count of 1.
        return clip != 0 ? new Clip(clip) : null;
    }

    private static native long Clip(long peer);

    /**
     * Specify the clip to be decoded.
     *
     * @param clip the clip
     */
    public void Clip(Clip clip) {
        // Passing null clears the clip by sending 0.
        Clip(peer, clip != null ? clip.peer : 0);
    }

    private static native void Clip(long peer, long clip);

    /**
     * Set the video track.
     */
    public void VideoTrackNo(long no) {
        VideoTrackNo(peer, no);
    }

    private static native void VideoTrackNo(long peer, long no);

    /**
     * Get VideoFrameNo to be decoded
     */
    public long VideoFrameNo() {
        return VideoFrameNo0(peer);
    }

    private static native long VideoFrameNo0(long peer);

    /**
     * Set the VideoFrameNo to be decoded
     */
    public void VideoFrameNo(long frameNo) {
        VideoFrameNo(peer, frameNo);
    }

    private static native void VideoFrameNo(long peer, long frameNo);

    /**
	 * Specify the callback and start the asynchronous decode. The callback
	 * provided will be used to notify the success or failure of the decode.
	 *
	 * @param decodeCallback the callback to call when the decode is complete
	 */
    public void Callback(final DecodeCallback decodeCallback) {
        // Stored before the native call starts the decode, so callCallback finds it when the
        // result is reported.
        this.callback = decodeCallback;
        // Passes this job rather than the callback, so native code reports back through
        // callCallback.
        Callback(peer, this);
    }

    private static native void Callback(long peer, Object callback);

    /** Called from native code */
    private void callCallback(int status){
        // Without a callback, the reported status is ignored.
        if (this.callback != null) {
            this.callback.decodeCallback(this, DecodeStatus.fromValue(status));
        }
    }

    /**
	 * The video decode mode
	 *
	 * @return the current video decode mode
	 */
    public VideoDecodeMode Mode() {
        return VideoDecodeMode.fromValue(Mode(peer));
    }

    private static native int Mode(long peer);

    /**
	 * Set the video decode mode
	 *
	 * @param mode the video decode mode
	 */
    public void Mode(VideoDecodeMode mode) {
        // A null mode throws before reaching native code.
        Preconditions.checkNotNull(mode);
        Mode(peer, mode.value());
    }

    private static native void Mode(long peer, int value);

    /**
	 * Get the buffer in which the decoded image is returned
	 *
	 * @return buffer for the decoded image
	 */
    public BytePointer OutputBuffer() {
        // Returns a new wrapper over the native buffer pointer on every call.
        return new NativeBytePointer(OutputBuffer(peer));
    }

    private static native long OutputBuffer(long peer);

    /**
	 * Set the buffer for the decoded image
	 *
	 * @param buffer the buffer for the decoded image
	 */
    public void OutputBuffer(BytePointer buffer) {
        // Passing null clears the buffer by sending 0.
        OutputBuffer(peer, buffer != null ? buffer.getPeer() : 0);
    }

    private static native void OutputBuffer(long peer, long buffer);

    /** Get the buffer size (bytes) */
    public long OutputBufferSize() {
        return OutputBufferSize0(peer);
    }

    private static native long OutputBufferSize0(long peer);

    /** Set the buffer size (bytes) */
    public void OutputBufferSize(long size) {
        OutputBufferSize(peer, size);
    }

    private static native void OutputBufferSize(long peer, long size);

    /**
     * Read from native code once, when the class is initialized.
     */
    public static final long SIZEOF = SIZEOF();

    @NativeValue
    private static native long SIZEOF();

    public static void safeDelete(AsyncDecompressJob instance) {
        // Null instances and instances with a zero peer are ignored, so the call is harmless on a
        // job that was never allocated.
        if (instance != null && instance.peer != 0) {
            deleteAsyncDecompressJob(instance.peer);
        }
    }
    private static native void deleteAsyncDecompressJob(long peer);
    
}
