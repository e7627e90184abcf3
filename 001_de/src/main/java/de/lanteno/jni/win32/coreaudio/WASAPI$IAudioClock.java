package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn$IUnknown;

@Include("Audioclient.h")
public class WASAPI$IAudioClock extends Unknwn$IUnknown<WASAPI$IAudioClock>
{
    protected WASAPI$IAudioClock(long address) {
        super(address);
    }

    /**
     * Position units per second: position 96000 at frequency 48000 means 2 seconds of playback.
     */
    public long GetFrequency() {
        LongPointer frequency = LongPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.IAudioClock_GetFrequency(ptr, frequency));
            return frequency.readValue();
        } finally {
            STDLib.free(frequency);
        }
    }

    public long GetPosition() {
        LongPointer position = LongPointer.allocate();
        try {
            // The performance-counter output is not requested.
            HResultException.checkAllowed(WASAPI.IAudioClock_GetPosition(ptr, position, null));
            return position.readValue();
        } finally {
            STDLib.free(position);
        }
    }
}
