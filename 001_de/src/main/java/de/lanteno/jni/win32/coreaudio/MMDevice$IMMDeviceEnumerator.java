package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn$IUnknown;

@Include("Mmdeviceapi.h")
public class MMDevice$IMMDeviceEnumerator extends Unknwn$IUnknown<MMDevice$IMMDeviceEnumerator>
{
    protected MMDevice$IMMDeviceEnumerator(long address) {
        super(address);
    }

    /**
     * The returned device carries a COM reference that the caller must release; the temporary
     * out-pointer slot is always freed.
     */
    public MMDevice$IMMDevice GetDefaultAudioEndpoint(EDataFlow dataFlow, ERole defaultRole) {
        PPointer<MMDevice$IMMDevice> result = PPointer.allocate(MMDevice$IMMDevice.class);
        try {
            HResultException.checkAllowed(MMDevice.IMMDeviceEnumerator_GetDefaultAudioEndpoint(ptr, dataFlow, defaultRole, result));
            return result.getPointer().get();
        } finally {
            STDLib.free(result);
        }
    }
}
