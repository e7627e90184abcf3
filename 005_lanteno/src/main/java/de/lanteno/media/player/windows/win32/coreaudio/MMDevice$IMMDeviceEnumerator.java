package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResult;
import de.lanteno.jni.win32.Unknwn;

/**
 * Wraps an IMMDeviceEnumerator COM pointer.
 */
@Include(value = "Mmdeviceapi.h")
public class MMDevice$IMMDeviceEnumerator extends Unknwn.IUnknown<MMDevice$IMMDeviceEnumerator> {

    protected MMDevice$IMMDeviceEnumerator(final long ptr) {
        super(ptr);
    }

    /**
     * Returns the default endpoint for the given flow and role. The HRESULT is checked before the
     * out-pointer is read, and the out-pointer is freed either way.
     */
    public MMDevice$IMMDevice GetDefaultAudioEndpoint(EDataFlow dataFlow, ERole role) {
        final PPointer<MMDevice$IMMDevice> ppEndpoint = PPointer.allocate(MMDevice$IMMDevice.class);
        try {
            HResult.check(MMDevice.IMMDeviceEnumerator_GetDefaultAudioEndpoint(ptr,
                            dataFlow, role, ppEndpoint),
                    new int[0]);

            return ppEndpoint.deref().get();
        } finally {
            STDLib.free(ppEndpoint);
        }
    }
}
