/*
 * Wraps the native codec object that opens clips and runs asynchronous jobs, reporting their
 * completion to one registered JobListener. setCallback creates a native callback bound to this
 * object and installs it. Native code then calls the private callback methods, which wrap the raw
 * job, frame and image handles in Java objects and forward them to the listener.
 */
package de.lanteno.braw;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRaw extends IUnknown {
    private JobListener callback;

    static {
        initIDs();
    }
    private static native void initIDs();

    private long nativeCallback;

    IBlackmagicRaw(long peer) {
        super(peer);
    }

    public IBlackmagicRawClip openClip(String fileName) {
        // A zeroed pointer-sized slot receives the clip handle from native code. Only the slot is
        // freed afterwards; the handle lives on in the returned wrapper.
        PPointer wrap = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            RawException.check(OpenClip(this.handle, fileName, wrap.getPeer()));
            return new IBlackmagicRawClip(wrap.getPointer().getPeer());
        } finally {
            STDLib.release(wrap);
        }
    }
    private native int OpenClip(long peer, String fileName, long clip);

    public void setCallback(JobListener callback) {
        // Any earlier native callback is deleted first, so at most one exists per object.
        if (this.nativeCallback != 0L) {
            DeleteNativeCallback(this.handle, this.nativeCallback);
            this.nativeCallback = 0L;
            this.callback = null;
        }
        this.callback = callback;
        this.nativeCallback = CreateNativeCallback(this.handle);
        SetCallback(this.handle);
    }

    private native void SetCallback(long callback);

    private native long CreateNativeCallback(long callback0);

    private native void DeleteNativeCallback(long callback0, long callback1);

    // Called from native code
    @SuppressWarnings({"unused"})
    private void callbackReadComplete(long job, int result, long frame) {
        // Events that arrive while no listener is set are dropped silently.
        if (this.callback == null) {
            return;
        }
        this.callback.onFrameReady(new IBlackmagicRawJob(job), result, new IBlackmagicRawFrame(frame));
    }

    // Called from native code
    @SuppressWarnings({"unused"})
    private void callbackDecodeComplete(long job, int result) {
        if (this.callback == null) {
            return;
        }
        this.callback.onJobDone(new IBlackmagicRawJob(job), result);
    }

    // Called from native code
    @SuppressWarnings({"unused"})
    private void callbackProcessComplete(long job, int result, long image) {
        if (this.callback == null) {
            return;
        }
        this.callback.onImageProcessed(new IBlackmagicRawJob(job), result, new IBlackmagicRawProcessedImage(image));
    }

    public int flushJobs() {
        return FlushJobs(this.handle);
    }

    private native int FlushJobs(long callback);
}
