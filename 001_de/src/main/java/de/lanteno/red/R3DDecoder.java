/*
 * Creates and releases a native decoder and decode jobs, and submits jobs for decoding. Creation
 * uses a zeroed, pointer-sized native slot. The native call writes the new object's address into
 * it, the status is checked, and the address is read back and wrapped. The slot is freed in
 * finally either way.
 */
package de.lanteno.red;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

public class R3DDecoder {

    final long handle;

    R3DDecoder(long handle) {
        this.handle = handle;
    }

    public static R3DDecoder create(R3DDecoderOptions options) {
        final PPointer pointer = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            // Null options are passed as address zero. A failing status goes to
            // R3DStatusException.checkStatus before the slot is read.
            R3DStatusException.checkStatus(R3DStatus.fromValue(CreateDecoder(options != null ? options.handle : 0, pointer.getPeer())));
            return new R3DDecoder(pointer.getPointer().getPeer());
        } finally {
            STDLib.free(pointer);
        }
    }

    private native static int CreateDecoder(long optionsHandle, long decoderPeerPointerPeer);

    /**
     * Returns null so a caller can write decoder = R3DDecoder.release(decoder); null or zero
     * handles are skipped.
     */
    public static R3DDecoder release(R3DDecoder decoder) {
        if(decoder != null && decoder.handle != 0) {
            ReleaseDecoder(decoder.handle);
        }
        return null;
    }

    private native static void ReleaseDecoder(long handle);

    public static R3DDecodeJob createDecodeJob() {
        final PPointer pointer = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            // Same slot pattern as create, without options.
            R3DStatusException.checkStatus(R3DStatus.fromValue(CreateDecodeJob(pointer.getPeer())));
            return new R3DDecodeJob(pointer.getPointer().getPeer());
        } finally {
            STDLib.free(pointer);
        }
    }

    private native static int CreateDecodeJob(long decodeJobPeerPointerPeer);

    public static void releaseDecodeJob(R3DDecodeJob job) {
        if(job != null && job.getPeer() != 0) {
            ReleaseDecodeJob(job.getPeer());
        }
    }

    private native static void ReleaseDecodeJob(long decodeJobPeer);

    /**
     * A null job or a zero peer is skipped silently. Otherwise a failing result goes to
     * R3DStatusException.checkStatus.
     */
    public void decode(R3DDecodeJob job) {
        if(job != null && job.getPeer() != 0) {
            R3DStatusException.checkStatus(R3DStatus.fromValue(decode(handle, job.getPeer())));
        }
    }

    private native static int decode(long handle, long job);
}
