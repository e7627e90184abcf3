/*
 * Describes one asynchronous decode request as a native struct, with setters and getters that
 * forward the struct handle to native methods. It adds a Java-side completion flag guarded by a
 * lock and condition. A caller sets the clip, frame, mode, output buffer and size, and registers a
 * DecodeCallback. It can then block in waitForCompletion until complete is called, while native
 * code reports the result through callCallback. reset clears the callback and the flag so the same
 * job can be reused.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncDecompressJob extends Struct<AsyncDecompressJob> {
    
    private DecodeCallback callback;
    private final Lock lock = new ReentrantLock();
    private final Condition completion = lock.newCondition();
    private boolean complete;
    
    public final static long SIZEOF;
    
    static {
        // The static block runs once when the class loads. An error thrown by either native call
        // surfaces as a failure to initialize the class.
        initIDs();
        long cSizeof    = SIZEOF();
        SIZEOF          = cSizeof;
    }
    
    native private static void initIDs();
    
    AsyncDecompressJob(long peer) {
        super(peer);
    }
    
    public static AsyncDecompressJob newAsyncDecompressJob() {
        long peer0      = newAsyncDecompressJob0();
        return new AsyncDecompressJob(peer0);
    }
    
    native   private static long newAsyncDecompressJob0();
    
    /**
     * Sets the flag under the lock and wakes every thread blocked in waitForCompletion. The flag
     * stays true until reset.
     */
    public void complete() {
        lock.lock();
        complete = true;
        completion.signalAll();
        lock.unlock();
    }
    
    public boolean isComplete() {
        lock.lock();
        
        try {
            return complete;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Blocks until complete has been called since the last reset, and returns at once if it
     * already has. The while loop re-checks the flag after each wakeup, and awaitUninterruptibly
     * means a thread interrupt does not end the wait.
     */
    public void waitForCompletion() {
    
        lock.lock();
        
        try {
            
            while(!complete)
                completion.awaitUninterruptibly();
            
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Needed before a job is reused, otherwise waitForCompletion and isComplete still see the
     * previous completion. The callback is cleared outside the lock.
     */
    public void reset() {
        callback = null;
        lock.lock();
        complete = false;
        lock.unlock();
    }
    
    public void AbortDecode(boolean abort) {
        AbortDecode(peer, abort);
    }
    
    native private static void AbortDecode(final long peer, final boolean abort);
    
    /**
     * Returns null when the native job holds no clip. Otherwise each call builds a new Clip
     * wrapper around the same handle, with its own reference count starting at one.
     */
    public Clip Clip() {
        long return0 = Clip(peer);
        return return0 != 0l ? new de.lanteno.red.Clip(return0) : null;
    }
    
    native private static long Clip(final long peer);
    
    public void Clip(Clip clip) {
        Clip(peer, clip  != null ? clip.peer : 0l);
    }
    
    native private static void  Clip(final long peer, final long clip);
    
    public void VideoTrackNo(long trackNo) {
        VideoTrackNo(peer, trackNo);
    }
    
    native private static void  VideoTrackNo(final long peer, final long trackNo);
    
    public long VideoFrameNo() {
        return VideoFrameNo0(peer);
    }
    
    native private static long VideoFrameNo0(final long peer);
    
    public void VideoFrameNo(long videoFrame) {
        VideoFrameNo(peer, videoFrame);
    }
    
    native private static void VideoFrameNo(final long peer, final long videoFrame);
    
    /**
     * Keeps the callback in a Java field and registers this job object, not the callback, with
     * native code. The native side then calls back into callCallback on this job.
     */
    public void Callback(DecodeCallback cb) {
        callback = cb;
        Callback(peer, this);
    }
    
    native private static void Callback(final long peer, final Object callback);

    // invoked from native code when decoding has finished
    private void callCallback(int decodeResult) {
        // Reads the field once into a local, so a reset on another thread cannot null it between
        // the check and the call. With no callback the result is dropped; otherwise the native int
        // is mapped to a DecodeStatus before being passed on.
        final DecodeCallback runCallback = callback;
        if(runCallback != null) {
            DecodeStatus status = DecodeStatus.fromValue(decodeResult);
            runCallback.decodeCallback(this, status);
        }
    }

    public VideoDecodeMode Mode() {
        return VideoDecodeMode.fromValue(Mode(peer));
    }

    native private static int Mode(final long peer);

    public void Mode(VideoDecodeMode decodeMode) {
        // A null mode is rejected with a NullPointerException before any native call.
        Preconditions.checkNotNull(decodeMode);
        Mode(peer, decodeMode.value());
    }

    native private static void Mode(final long peer, final int decodeMode);

    public BytePointer OutputBuffer() {
        return new OutputBufferPointer(OutputBuffer(peer));
    }

    native private static long OutputBuffer(final long peer);

    public void OutputBuffer(BytePointer outputBuffer) {
        // A null buffer reaches native code as address zero.
        OutputBuffer(peer, outputBuffer != null ? outputBuffer.getPeer() : 0l);
    }

    native private static void OutputBuffer(final long peer, final long outputBuffer);

    public long OutputBufferSize() {
        return OutputBufferSize0(peer);
    }

    native private static long OutputBufferSize0(final long peer);

    public void OutputBufferSize(long outputBufferSize) {
        OutputBufferSize(peer, outputBufferSize);
    }

    native private static void OutputBufferSize(final long peer, final long outputBufferSize);

    private static class OutputBufferPointer extends BytePointer {
        private OutputBufferPointer(long peer) {
            super(peer);
        }
    }

    @NativeOnly
    native private static long SIZEOF();

    public static void safeDelete(final AsyncDecompressJob self) {
        if(self != null && self.peer != 0l) {
            deleteAsyncDecompressJob(self.peer);
        }
    }

    native private static void deleteAsyncDecompressJob(final long asyncDecompressJob);
}
