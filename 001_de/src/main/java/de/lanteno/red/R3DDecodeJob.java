/*
 * Wraps a native decode job struct so Java code can configure it, submit it and wait for it.
 * Setters write clip, track, frame, mode, pixel type, output buffer and settings into native
 * memory through static natives keyed by the peer. Registering a callback stores it in a Java
 * field and hands this object to native code, which reports a status through callCallback.
 * complete() raises a lock-guarded flag that waitForCompletion blocks on. reset() clears the
 * callback, private data and flag so the job can be reused.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class R3DDecodeJob extends Struct<R3DDecodeJob> {

    private DecodeCallback callback;
    private Object privateData;
    private Lock lock = new ReentrantLock();
    private Condition completion = lock.newCondition();
    /**
     * Guarded by lock: complete() sets it, reset() clears it, and isComplete() and
     * waitForCompletion() read it.
     */
    private boolean complete;

    public static final long SIZEOF;

    /**
     * Kept on the Java side, so imageProcessingSettings() returns exactly the object last set; it
     * is null until then.
     */
    private ImageProcessingSettings settings;

    static {
        // initIDs runs once at class load, before SIZEOF is read.
        initIDs();
        SIZEOF = R3DDecodeJob.SIZEOF();
    }

    private native static void initIDs();

    R3DDecodeJob(long peer) {
        super(peer);
    }

    public void complete() {
        lock.lock();
        complete = true;
        // signalAll wakes every thread blocked in waitForCompletion, not just one.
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

    public void waitForCompletion() {
        lock.lock();
        try {
            // The loop checks the flag again after each wakeup, so a spurious wakeup does not
            // return early. awaitUninterruptibly keeps waiting through interrupts.
            while(!complete) {
                completion.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
    }

    public void reset() {
        // Callback and private data are cleared outside the lock; only the completion flag is
        // reset under it.
        this.callback = null;
        this.privateData = null;
        lock.lock();
        this.complete = false;
        lock.unlock();
    }

    public Clip clip() {
        final long hClip = clip(peer);
        // A zero address yields null; otherwise a new Clip wraps the address with its own
        // reference count of one.
        return hClip != 0 ? new Clip(hClip) : null;
    }

    private static native long clip(long peer);

    public void clip(Clip clip) {
        clip(peer, clip != null ? clip.handle : 0);
    }

    private static native void clip(long peer, long hClip);

    public void videoTrackNo(long videoTrackNo) {
        videoTrackNo(peer, videoTrackNo);
    }

    private static native void videoTrackNo(long peer, long videoTrackNo);

    public long videoFrameNo() {
        return videoFrameNo0(peer);
    }

    private static native long videoFrameNo0(long peer);

    public void videoFrameNo(long frameNo) {
        videoFrameNo(peer, frameNo);
    }

    private static native void videoFrameNo(long peer, long frameNo);

    public void callback(DecodeCallback callback) {
        this.callback = callback;
        // Hands this job object to native code so the status can come back through callCallback.
        callback(peer, this);
    }
    private static native void callback(long peer, Object job);

    // invoked from native code
    private void callCallback(int status) {
        // With no callback set, the notification is dropped; otherwise the int status is mapped to
        // R3DStatus first.
        if(callback != null) {
            callback.decodeCallback(this, R3DStatus.fromValue(status));
        }
    }

    public Object privateData() {
        return privateData;
    }

    public void privateData(Object privateData) {
        this.privateData = privateData;
    }

    public VideoDecodeMode mode() {
        return VideoDecodeMode.fromValue(mode(peer));
    }

    private static native int mode(long peer);

    public void mode(VideoDecodeMode mode) {
        // Guava's checkNotNull throws NullPointerException for a null mode before any native call;
        // pixelType and the settings setter follow the same rule.
        Preconditions.checkNotNull(mode);
        mode(peer, mode.value());
    }

    private static native void mode(long peer, int mode);

    public VideoPixelType pixelType() {
        return VideoPixelType.fromValue(pixelType(peer));
    }

    private static native int pixelType(long peer);

    public void pixelType(VideoPixelType pixelType) {
        Preconditions.checkNotNull(pixelType);
        pixelType(peer, pixelType.value());
    }

    private static native void pixelType(long peer, int pixelType);

    public BytePointer outputBuffer() {
        // Wraps whatever address native code holds, including zero, in a new PeerBytePointer on
        // each call.
        return new PeerBytePointer(outputBuffer(peer));
    }

    private static native long outputBuffer(long peer);

    public void outputBuffer(BytePointer pointer) {
        // A null pointer sets the native output buffer address to zero.
        outputBuffer(peer, pointer != null ? pointer.getPeer() : 0);
    }

    private static native void outputBuffer(long peer, long outputBufferPeer);

    public long bytesPerRow() {
        return bytesPerRow0(peer);
    }

    private static native long bytesPerRow0(long peer);

    public void bytesPerRow(long bytesPerRow) {
        bytesPerRow(peer, bytesPerRow);
    }

    private static native void bytesPerRow(long peer, long bytesPerRow);

    public long outputBufferSize() {
        return outputBufferSize0(peer);
    }

    private static native long outputBufferSize0(long peer);

    public void outputBufferSize(long size) {
        outputBufferSize(peer, size);
    }

    private static native void outputBufferSize(long peer, long size);

    public ImageProcessingSettings imageProcessingSettings() {
        return settings;
    }

    private static native long imageProcessingSettings(long peer);

    public void imageProcessingSettings(ImageProcessingSettings settings) {
        Preconditions.checkNotNull(settings);
        this.settings = settings;
        imageProcessingSettings(peer, settings.getPeer());
    }

    private static native void imageProcessingSettings(long peer, long imageProcessingSettingsPeer);

    /**
     * Only the native address of the metadata is passed to native code.
     */
    public void outputFrameMetadata(Metadata metadata) {
        Preconditions.checkNotNull(metadata);
        outputFrameMetadata(peer, metadata.peer);
    }

    private native static void outputFrameMetadata(long peer, long hMeta);

    @SizeOf private native static long SIZEOF();
}
