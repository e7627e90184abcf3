/*
 * Binds the WASAPI audio client and its services. An IAudioClient obtained through
 * MMDevice.IMMDevice.Activate is queried for formats and initialized with a share mode, buffer
 * duration and format. It is then asked through GetService for an IAudioRenderClient, IAudioClock
 * or ISimpleAudioVolume. For rendering, GetBufferSize and GetCurrentPadding give the free space,
 * GetBuffer and ReleaseBuffer exchange frames with the engine, and Start and Stop control the
 * stream. Every wrapper allocates any out slot it needs, checks the HRESULT with
 * HResultException.checkAllowed and frees that slot in finally; the error codes and interface ids
 * are read from native constants once at class initialization.
 */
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
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.jni.win32.WinError;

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


    // Error codes that Initialize and Start pass to checkAllowed as tolerated results, read once
    // when the class initializes.
    public static int errorNotStopped = AUDCLNT_E_NOT_STOPPED();
    public static int errorAlreadyInitialized = AUDCLNT_E_ALREADY_INITIALIZED();

    // Interface ids that GetService passes, and in the case of audioClientIid that
    // MMDevice.IMMDevice.Activate passes. They are package-private so MMDevice can reach them.
    static Guiddef.IID audioClientIid = IID_IAudioClient();
    static Guiddef.IID audioRenderClientIid = IID_IAudioRenderClient();
    static Guiddef.IID audioClockIid = IID_IAudioClock();
    static Guiddef.IID simpleAudioVolumeIid = IID_ISimpleAudioVolume();

    static native int IAudioClient_IsFormatSupported(Pointer<IAudioClient> p, AUDCLNT_SHAREMODE shareMode,
        @NativeType("WAVEFORMATEX*") Pointer<WAVEFORMATEXTENSIBLE> waveformatex, @NativeType("WAVEFORMATEX**") PPointer<WAVEFORMATEXTENSIBLE> closesMatch);

    static native int IAudioClient_GetMixFormat(Pointer<IAudioClient> p, PPointer<?> format);

    static native int IAudioClient_Initialize(Pointer<IAudioClient> p, AUDCLNT_SHAREMODE shareMode, AUDCLNT_STREAMFLAGS streamFlags,
        @NativeType("REFERENCE_TIME") long bufferDuration,
        @NativeType("REFERENCE_TIME") long periodicity,
        Pointer<WAVEFORMATEXTENSIBLE> format,
        Pointer<Guiddef.GUID> audioSessionGuid);

    static native int IAudioClient_GetBufferSize(Pointer<IAudioClient> p, @NativeType("UINT32*") IntPointer bufferFrameCount);

    static native int IAudioClient_GetService(Pointer<IAudioClient> p, @NativeType("REFIID") Pointer<Guiddef.IID> riid, @NativeType("void**") PPointer<?> service);

    static native int IAudioClient_GetCurrentPadding(Pointer<IAudioClient> p, @NativeType("UINT32*") IntPointer padding);

    static native int IAudioClient_GetDevicePeriod(Pointer<IAudioClient> p, @NativeType("REFERENCE_TIME*") LongPointer defaultPeriod, @NativeType("REFERENCE_TIME*") LongPointer minimumPeriod);

    static native int IAudioClient_SetEventHandle(Pointer<IAudioClient> p, @NativeType("HANDLE") Pointer<?> eventHandle);

    static native int IAudioClient_Start(Pointer<IAudioClient> p);

    static native int IAudioClient_Stop(Pointer<IAudioClient> p);

    static native int IAudioClient_Reset(Pointer<IAudioClient> p);

    static native int IAudioRenderClient_GetBuffer(Pointer<IAudioRenderClient> p, @NativeType("UINT32") long numFramesRequested, @NativeType("BYTE**") PPointer<Byte> data);

    static native int IAudioRenderClient_ReleaseBuffer(Pointer<IAudioRenderClient> p, @NativeType("UINT32") long numFramesWritten, @NativeType("DWORD") int flags);

    static native int IAudioClock_GetFrequency(Pointer<IAudioClock> p, @NativeType("UINT64*") LongPointer frequency);

    static native int IAudioClock_GetPosition(Pointer<IAudioClock> p, @NativeType("UINT64*") LongPointer position, @NativeType("UINT64*") LongPointer qpcPosition);

    static native int ISimpleAudioVolume_GetMasterVolume(Pointer<ISimpleAudioVolume> p, FloatPointer level);

    static native int ISimpleAudioVolume_SetMasterVolume(Pointer<ISimpleAudioVolume> p, float level, @NativeType("LPCGUID") Pointer<?> eventContext);

    @Include("Audioclient.h")
    public static class IAudioClient extends Unknwn.IUnknown<IAudioClient>
    {
        protected IAudioClient(long address) {
            super(address);
        }

        /**
         * Passes errorAlreadyInitialized to checkAllowed as a tolerated code and returns true only
         * when the HRESULT equals S_OK, so an already initialized client yields false. Buffer
         * duration and periodicity are REFERENCE_TIME values in 100-nanosecond units, for example
         * 10000000 for one second. A null format or session GUID becomes a null pointer.
         */
        public boolean Initialize(AUDCLNT_SHAREMODE shareMode, AUDCLNT_STREAMFLAGS streamFlags, long hnsBufferDuration, long hnsPeriodicity, WAVEFORMATEXTENSIBLE waveformatex, Guiddef.GUID audioSessionGuid) {
            int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Initialize(ptr, shareMode, streamFlags, hnsBufferDuration, hnsPeriodicity, waveformatex != null ? waveformatex.ptr : null, audioSessionGuid != null ? audioSessionGuid.ptr : null), WASAPI.errorAlreadyInitialized);
            return hResult == WinError.sOk;
        }

        /**
         * With isClosestMatch true, S_FALSE is the tolerated code, otherwise S_OK. The method
         * returns whatever format the native call wrote into the slot, and only the slot is freed
         * here.
         */
        public WAVEFORMATEXTENSIBLE IsFormatSupported(AUDCLNT_SHAREMODE shareMode, WAVEFORMATEXTENSIBLE waveformatex, boolean isClosestMatch) {
            PPointer<WAVEFORMATEXTENSIBLE> result = PPointer.allocate(WAVEFORMATEXTENSIBLE.class);
            try {
                HResultException.checkAllowed(WASAPI.IAudioClient_IsFormatSupported(ptr, shareMode, waveformatex != null ? waveformatex.ptr : null, result), isClosestMatch ? WinError.sFalse : WinError.sOk);
                return result.getPointer().get();
            } finally {
                STDLib.free(result);
            }
        }

        /**
         * Returns the mix format read from the out slot. Only the slot is freed; the format memory
         * it points to is not released here.
         */
        public WAVEFORMATEXTENSIBLE GetMixFormat() {
            PPointer<WAVEFORMATEXTENSIBLE> result = PPointer.allocate(WAVEFORMATEXTENSIBLE.class);
            try {
                HResultException.checkAllowed(WASAPI.IAudioClient_GetMixFormat(ptr, result));
                return result.getPointer().get();
            } finally {
                STDLib.free(result);
            }
        }

        /**
         * The capacity of the endpoint buffer in frames, not bytes; the native UINT32 is returned
         * as a Java int.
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

        /**
         * Maps the requested wrapper class to its IID. Any class other than IAudioRenderClient,
         * IAudioClock or ISimpleAudioVolume raises IllegalArgumentException before anything is
         * allocated.
         */
        public <T extends Struct<T>> T GetService(Class<T> interfaceClass) {
            Guiddef.IID riid;
            if (IAudioRenderClient.class.equals(interfaceClass)) {
                riid = WASAPI.audioRenderClientIid;
            } else if (IAudioClock.class.equals(interfaceClass)) {
                riid = WASAPI.audioClockIid;
            } else if (ISimpleAudioVolume.class.equals(interfaceClass)) {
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
         * Frames still queued in the buffer. For rendering, the free space is GetBufferSize()
         * minus this value, for example 960 - 480 = 480 frames that GetBuffer may request.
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
         * Passes null for the minimum-period argument, so only the default period is fetched;
         * GetMinimumDevicePeriod makes the mirror call. Both return REFERENCE_TIME in
         * 100-nanosecond units.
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

        /**
         * Uses the same native call with the default-period argument null. For example, a result
         * of 30000 means 3 milliseconds.
         */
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
         * The handle is passed through as given. It only matters for a client initialized with
         * AUDCLNT_STREAMFLAGS_EVENTCALLBACK.
         */
        public void SetEventHandle(Pointer<?> eventHandle) {
            HResultException.checkAllowed(WASAPI.IAudioClient_SetEventHandle(ptr, eventHandle));
        }

        /**
         * errorNotStopped is tolerated, so starting a stream that is already running returns
         * false. true means the HRESULT was S_OK.
         */
        public boolean Start() {
            int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Start(ptr), WASAPI.errorNotStopped);
            return hResult == WinError.sOk;
        }

        /**
         * S_FALSE is tolerated and yields false; the method returns true only for S_OK.
         */
        public boolean Stop() {
            int hResult = HResultException.checkAllowed(WASAPI.IAudioClient_Stop(ptr), WinError.sFalse);
            return hResult == WinError.sOk;
        }

        public void Reset() {
            HResultException.checkAllowed(WASAPI.IAudioClient_Reset(ptr));
        }

        /**
         * Stops the client when it is non-null, and the finally block releases it even if Stop
         * throws. It returns null so a caller can clear its field in one statement, for example
         * client = StopAndSafeRelease(client).
         */
        public static IAudioClient StopAndSafeRelease(IAudioClient audioClient) {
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

    @Include("Audioclient.h")
    public static class IAudioClock extends Unknwn.IUnknown<IAudioClock>
    {
        protected IAudioClock(long address) {
            super(address);
        }

        /**
         * Ticks per second of the device position. Dividing GetPosition() by this gives seconds,
         * for example 96000 / 48000 = 2.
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

        /**
         * Passes null for the performance-counter time, so only the device position is read.
         */
        public long GetPosition() {
            LongPointer position = LongPointer.allocate();
            try {
                HResultException.checkAllowed(WASAPI.IAudioClock_GetPosition(ptr, position, null));
                return position.readValue();
            } finally {
                STDLib.free(position);
            }
        }
    }

    @Include("Audioclient.h")
    public static class IAudioRenderClient extends Unknwn.IUnknown<IAudioRenderClient>
    {
        protected IAudioRenderClient(long address) {
            super(address);
        }

        /**
         * Returns a pointer into buffer memory that the render client owns, and only the slot
         * holding it is freed here. The caller writes at most numFramesRequested frames and then
         * calls ReleaseBuffer before the next GetBuffer.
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
         * Hands the written frames back to the engine. flags may be 0 or an AUDCLNT_BUFFERFLAGS
         * value such as AUDCLNT_BUFFERFLAGS_SILENT.value().
         */
        public void ReleaseBuffer(long numFramesWritten, int flags) {
            HResultException.checkAllowed(WASAPI.IAudioRenderClient_ReleaseBuffer(ptr, numFramesWritten, flags));
        }
    }

    @Include("Audioclient.h")
    public static class ISimpleAudioVolume extends Unknwn.IUnknown<ISimpleAudioVolume>
    {
        protected ISimpleAudioVolume(long address) {
            super(address);
        }

        /**
         * Reads the session master volume through a native float slot that is freed in finally.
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

        /**
         * Passes a null event context, so no caller GUID is attached to the change. level is the
         * scalar volume in the range 0.0 to 1.0.
         */
        public void SetMasterVolume(float level) {
            HResultException.checkAllowed(WASAPI.ISimpleAudioVolume_SetMasterVolume(ptr, level, null));
        }

    }
}
