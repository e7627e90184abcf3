package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn$IUnknown;

@Include("Audioclient.h")
public class WASAPI$ISimpleAudioVolume extends Unknwn$IUnknown<WASAPI$ISimpleAudioVolume>
{
    protected WASAPI$ISimpleAudioVolume(long address) {
        super(address);
    }

    /**
     * Level is a scalar from 0.0 to 1.0 for the whole session.
     */
    public float GetMasterVolume() {
        FloatPointer volumePointer = FloatPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.ISimpleAudioVolume_GetMasterVolume(ptr, volumePointer));
            return volumePointer.get();
        } finally {
            STDLib.free(volumePointer);
        }
    }

    public void SetMasterVolume(float level) {
        // No event context GUID is passed, so change notifications carry none.
        HResultException.checkAllowed(WASAPI.ISimpleAudioVolume_SetMasterVolume(ptr, level, null));
    }

}
