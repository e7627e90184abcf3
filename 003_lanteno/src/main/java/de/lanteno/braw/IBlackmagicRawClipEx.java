/*
 * Offers per-frame bitstream size queries and read jobs that put frame data into a buffer the
 * caller provides. It uses the same allocate, call, check and free pattern as the clip wrapper.
 */
package de.lanteno.braw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class IBlackmagicRawClipEx extends IUnknown {

    IBlackmagicRawClipEx(long peer) {
        super(peer);
    }

    public int getBitStreamSizeBytes(long frameIndex) {
        IntPointer p = IntPointer.allocate();
        try {
            RawException.check(GetBitStreamSizeBytes(this.handle, frameIndex, p.getPeer()));
            return p.getInt();
        } finally {
            STDLib.release(p);
        }
    }

    private native int GetBitStreamSizeBytes(long peer, long frameIndex, long outSize);

    /**
     * getBitStreamSizeBytes gives the byte count of one frame's bitstream. buffer and
     * bufferSizeBytes go to native code as given, and only the job-handle slot is freed here.
     */
    public IBlackmagicRawJob createReadFrameJob(long frameIndex, Pointer<?> buffer, int bufferSizeBytes) {
        PPointer wrap = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            RawException.check(CreateJobReadFrame(this.handle, frameIndex, buffer.getPeer(), bufferSizeBytes, wrap.getPeer()));
            return new IBlackmagicRawJob(wrap.getPointer().getPeer());
        } finally {
            STDLib.release(wrap);
        }
    }

    private native int CreateJobReadFrame(long peer, long frameIndex, long buffer, int bufferSizeBytes, long outReadJob);
}
