package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.win32.Guiddef;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn$IUnknown;
import de.lanteno.jni.win32.WinError;

@Include("Audioclient.h")
public class WASAPI$IAudioClient extends Unknwn$IUnknown<WASAPI$IAudioClient>
{
    protected WASAPI$IAudioClient(long address) {
        super(address);
    }

    /**
     * Returns false, without failing, when the client was already initialized; true only for S_OK.
     * Durations are in 100 ns units.
     */
    public boolean Initialize(AUDCLNT_SHAREMODE shareMode, AUDCLNT_STREAMFLAGS streamFlags, long hnsBufferDuration, long hnsPeriodicity, WAVEFORMATEXTENSIBLE waveformatex, Guiddef.GUID audioSessionGuid) {
        int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Initialize(ptr, shareMode, streamFlags, hnsBufferDuration, hnsPeriodicity, waveformatex != null ? waveformatex.ptr : null, audioSessionGuid != null ? audioSessionGuid.ptr : null), WASAPI.errorAlreadyInitialized);
        return hResult == WinError.sOk;
    }

    /**
     * With isClosestMatch, S_FALSE is tolerated and the closest supported format comes back;
     * otherwise only S_OK is listed.
     */
    public WAVEFORMATEXTENSIBLE IsFormatSupported(AUDCLNT_SHAREMODE shareMode, WAVEFORMATEXTENSIBLE waveformatex, boolean isClosestMatch) {
        PPointer<WAVEFORMATEXTENSIBLE> result = PPointer.allocate(WAVEFORMATEXTENSIBLE.class);
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_IsFormatSupported(ptr, shareMode, waveformatex != null ? waveformatex.ptr : null, result), isClosestMatch ? WinError.sFalse : WinError.sOk);
            return (WAVEFORMATEXTENSIBLE) result.getPointer().get();
        } finally {
            STDLib.free(result);
        }
    }

    /**
     * The returned format is allocated by the API, and the caller must release it with
     * CoTaskMemFree.
     */
    public WAVEFORMATEXTENSIBLE GetMixFormat() {
        PPointer<WAVEFORMATEXTENSIBLE> result = PPointer.allocate(WAVEFORMATEXTENSIBLE.class);
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetMixFormat(ptr, result));
            return (WAVEFORMATEXTENSIBLE) result.getPointer().get();
        } finally {
            STDLib.free(result);
        }
    }

    /**
     * The size is in frames, not bytes: 480 frames of stereo 32-bit float are 480 × 8 = 3840
     * bytes.
     */
    public int GetBufferSize() {
        IntPointer bufferFrameCount = IntPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetBufferSize(ptr, bufferFrameCount));
            return bufferFrameCount.getInt();
        } finally {
            STDLib.free(bufferFrameCount);
        }
    }

    public <T extends Struct<T>> T GetService(Class<T> interfaceClass) {
        Guiddef.IID riid;
        if (WASAPI$IAudioRenderClient.class.equals(interfaceClass)) {
            riid = WASAPI.audioRenderClientIid;
        } else if (WASAPI$IAudioClock.class.equals(interfaceClass)) {
            riid = WASAPI.audioClockIid;
        } else if (WASAPI$ISimpleAudioVolume.class.equals(interfaceClass)) {
            riid = WASAPI.simpleAudioVolumeIid;
        } else {
            throw new IllegalArgumentException("Unknown type: " + interfaceClass);
        }
        PPointer<T> result = PPointer.allocate(interfaceClass);
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetService(ptr, riid != null ? riid.ptr : null, result));
            return result.getPointer().get();
        } finally {
            STDLib.free(result);
        }
    }

    /**
     * Frames still queued for playback; writable space is GetBufferSize() minus this, e.g. 960 −
     * 480 = 480 frames.
     */
    public int GetCurrentPadding() {
        IntPointer currentPadding = IntPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetCurrentPadding(ptr, currentPadding));
            return currentPadding.getInt();
        } finally {
            STDLib.free(currentPadding);
        }
    }

    /**
     * The minimum period output is passed as null, so each period getter makes its own native
     * call; 100000 means 10 ms.
     */
    public long GetDefaultDevicePeriod() {
        LongPointer defaultDevicePeriod = LongPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetDevicePeriod(ptr, defaultDevicePeriod, null));
            return defaultDevicePeriod.readValue();
        } finally {
            STDLib.free(defaultDevicePeriod);
        }
    }

    public long GetMinimumDevicePeriod() {
        LongPointer minimumDevicePeriod = LongPointer.allocate();
        try {
            HResultException.checkAllowed(WASAPI.IAudioClient_GetDevicePeriod(ptr, null, minimumDevicePeriod));
            return minimumDevicePeriod.readValue();
        } finally {
            STDLib.free(minimumDevicePeriod);
        }
    }
    /**
     * Only valid after Initialize with AUDCLNT_STREAMFLAGS_EVENTCALLBACK.
     */
    public void SetEventHandle(Pointer<?> eventHandle) {
        HResultException.checkAllowed(WASAPI.IAudioClient_SetEventHandle(ptr, eventHandle));
    }

    /**
     * Returns false if the stream was already running, because errorNotStopped is tolerated.
     */
    public boolean Start() {
        int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Start(ptr), WASAPI.errorNotStopped);
        return hResult == WinError.sOk;
    }

    /**
     * Stop reports S_FALSE when the stream was not running, and that case yields false.
     */
    public boolean Stop() {
        int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Stop(ptr), WinError.sFalse);
        return hResult == WinError.sOk;
    }

    /**
     * The stream must be stopped first; errorNotStopped is not tolerated here.
     */
    public void Reset() {
        HResultException.checkAllowed(WASAPI.IAudioClient_Reset(ptr));
    }

    /**
     * Releases the client even if Stop throws, and returns null so callers can clear their
     * reference in one assignment.
     */
    public static WASAPI$IAudioClient StopAndSafeRelease(WASAPI$IAudioClient audioClient) {
        try {
            if (audioClient != null) {
                audioClient.Stop();
            }
        } finally {
            SafeRelease(audioClient);
        }
        return null;
    }
}
