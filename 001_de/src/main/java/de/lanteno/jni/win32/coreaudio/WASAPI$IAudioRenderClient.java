package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn$IUnknown;

@Include("Audioclient.h")
public class WASAPI$IAudioRenderClient extends Unknwn$IUnknown<WASAPI$IAudioRenderClient>
{
    protected WASAPI$IAudioRenderClient(long address) {
        super(address);
    }

    /**
     * The returned memory belongs to the endpoint buffer and is valid only until ReleaseBuffer;
     * request at most buffer size minus padding.
     */
    public BytePointer GetBuffer(long numFramesRequested) {
        PPointer<Byte> arrayPointer = PPointer.allocate(Byte.class);
        try {
            HResultException.checkAllowed(WASAPI.IAudioRenderClient_GetBuffer(ptr, numFramesRequested, arrayPointer));
            return arrayPointer.getPointer().asBytePointer();
        } finally {
            STDLib.free(arrayPointer);
        }
    }

    /**
     * flags is 0 or AUDCLNT_BUFFERFLAGS values, e.g. SILENT to play the packet as silence.
     */
    public void ReleaseBuffer(long numFramesWritten, int flags) {
        HResultException.checkAllowed(WASAPI.IAudioRenderClient_ReleaseBuffer(ptr, numFramesWritten, flags));
    }
}
