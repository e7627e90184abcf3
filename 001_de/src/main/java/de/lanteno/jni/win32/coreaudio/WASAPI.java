package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Guiddef;

/**
 * initguid.h comes first so the IID constants from Audioclient.h are defined rather than only
 * declared.
 */
@Includes({@Include("initguid.h"), @Include("Audioclient.h")})
public class WASAPI extends Library
{
    @NativeConstant
    private static native int AUDCLNT_E_NOT_STOPPED();

    @NativeConstant
    private static native int AUDCLNT_E_ALREADY_INITIALIZED();

    @NativeConstant
    private static native Guiddef.IID IID_IAudioClient();

    @NativeConstant
    private static native Guiddef.IID IID_IAudioRenderClient();

    @NativeConstant
    private static native Guiddef.IID IID_IAudioClock();

    @NativeConstant
    private static native Guiddef.IID IID_ISimpleAudioVolume();


    // HRESULTs that IAudioClient tolerates instead of failing: Start returns false on
    // errorNotStopped, and Initialize returns false on errorAlreadyInitialized.
    public static int errorNotStopped = AUDCLNT_E_NOT_STOPPED();
    public static int errorAlreadyInitialized = AUDCLNT_E_ALREADY_INITIALIZED();

    // Looked up once at class initialization. Activate and GetService pick among these by
    // interface class, so a new interface needs an entry here and a branch there.
    static Guiddef.IID audioClientIid = IID_IAudioClient();
    static Guiddef.IID audioRenderClientIid = IID_IAudioRenderClient();
    static Guiddef.IID audioClockIid = IID_IAudioClock();
    static Guiddef.IID simpleAudioVolumeIid = IID_ISimpleAudioVolume();

    static native int IAudioClient_IsFormatSupported(Pointer<WASAPI$IAudioClient> p, AUDCLNT_SHAREMODE shareMode,
        @NativeType("WAVEFORMATEX*") Pointer<WAVEFORMATEXTENSIBLE> waveformatex, @NativeType("WAVEFORMATEX**") PPointer<WAVEFORMATEXTENSIBLE> closesMatch);

    static native int IAudioClient_GetMixFormat(Pointer<WASAPI$IAudioClient> p, PPointer<?> format);

    // Both durations are REFERENCE_TIME values in 100-nanosecond units, e.g. 10 ms = 100000.
    static native int IAudioClient_Initialize(Pointer<WASAPI$IAudioClient> p, AUDCLNT_SHAREMODE shareMode, AUDCLNT_STREAMFLAGS streamFlags,
        @NativeType("REFERENCE_TIME") long bufferDuration,
        @NativeType("REFERENCE_TIME") long periodicity,
        Pointer<WAVEFORMATEXTENSIBLE> format,
        Pointer<Guiddef.GUID> audioSessionGuid);

    static native int IAudioClient_GetBufferSize(Pointer<WASAPI$IAudioClient> p, @NativeType("UINT32*") IntPointer bufferFrameCount);

    static native int IAudioClient_GetService(Pointer<WASAPI$IAudioClient> p, @NativeType("REFIID") Pointer<Guiddef.IID> riid, @NativeType("void**") PPointer<?> service);

    static native int IAudioClient_GetCurrentPadding(Pointer<WASAPI$IAudioClient> p, @NativeType("UINT32*") IntPointer padding);

    static native int IAudioClient_GetDevicePeriod(Pointer<WASAPI$IAudioClient> p, @NativeType("REFERENCE_TIME*") LongPointer defaultPeriod, @NativeType("REFERENCE_TIME*") LongPointer minimumPeriod);

    static native int IAudioClient_SetEventHandle(Pointer<WASAPI$IAudioClient> p, @NativeType("HANDLE") Pointer<?> eventHandle);

    static native int IAudioClient_Start(Pointer<WASAPI$IAudioClient> p);

    static native int IAudioClient_Stop(Pointer<WASAPI$IAudioClient> p);

    static native int IAudioClient_Reset(Pointer<WASAPI$IAudioClient> p);

    // The UINT32 frame count is carried in a long; keep it within 0..4294967295.
    static native int IAudioRenderClient_GetBuffer(Pointer<WASAPI$IAudioRenderClient> p, @NativeType("UINT32") long numFramesRequested, @NativeType("BYTE**") PPointer<Byte> data);

    static native int IAudioRenderClient_ReleaseBuffer(Pointer<WASAPI$IAudioRenderClient> p, @NativeType("UINT32") long numFramesWritten, @NativeType("DWORD") int flags);

    static native int IAudioClock_GetFrequency(Pointer<WASAPI$IAudioClock> p, @NativeType("UINT64*") LongPointer frequency);

    static native int IAudioClock_GetPosition(Pointer<WASAPI$IAudioClock> p, @NativeType("UINT64*") LongPointer position, @NativeType("UINT64*") LongPointer qpcPosition);

    static native int ISimpleAudioVolume_GetMasterVolume(Pointer<WASAPI$ISimpleAudioVolume> p, FloatPointer level);

    static native int ISimpleAudioVolume_SetMasterVolume(Pointer<WASAPI$ISimpleAudioVolume> p, float level, @NativeType("LPCGUID") Pointer<?> eventContext);
}
