/*
 * Wraps the Core Audio device API through JNI: a device enumerator, a device, and the device state
 * values. The static initializer reads the enumerator CLSID, its IID and the friendly-name
 * property key from native constants once, when the class loads. Each wrapper method allocates a
 * native out slot, calls the static native function with the wrapper's ptr, checks the HRESULT
 * with HResult.check, reads the result from the slot, and frees the slot in a finally block, so it
 * is freed even when the check throws. The usual path goes from the enumerator through
 * GetDefaultAudioEndpoint to a device, and then through Activate to an IAudioClient.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.Guiddef$CLSID;
import de.lanteno.jni.win32.Guiddef$IID;
import de.lanteno.jni.win32.HResult;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.PROPERTYKEY;
import de.lanteno.jni.win32.PROPVARIANT;
import de.lanteno.jni.win32.Propsys;
import de.lanteno.jni.win32.Unknwn;

@Includes(value = {
        @Include(value = "initguid.h"),
        @Include(value = "Mmdeviceapi.h"),
        @Include(value = "Functiondiscoverykeys_devpkey.h")
})
public class MMDevice extends Library {

    // Public and static, assigned only in the static initializer below.
    public static Guiddef$IID iidEnumerator;
    public static Guiddef$CLSID clsidEnumerator;
    public static PROPERTYKEY pkeyFriendlyName;

    static {
        clsidEnumerator = CLSID_MMDeviceEnumerator();
        iidEnumerator = IID_IMMDeviceEnumerator();
        pkeyFriendlyName = PKEY_Device_FriendlyName();
    }

    @Constant
    private static native Guiddef$IID IID_IMMDeviceEnumerator();

    @Constant
    private static native Guiddef$CLSID CLSID_MMDeviceEnumerator();

    @Constant
    private static native PROPERTYKEY PKEY_Device_FriendlyName();

    // Implementation of IMMDeviceEnumerator
    static native int IMMDeviceEnumerator_GetDefaultAudioEndpoint(
            Pointer<IMMDeviceEnumerator> This,
            EDataFlow dataFlow,
            ERole role,
            PPointer<IMMDevice> ppEndpoint);

    // Implementation of IMMDevice
    static native int IMMDevice_GetId(
            Pointer<IMMDevice> This,
            @NativeType(value = "LPWSTR*") PPointer<?> ppstrId);

    static native int IMMDevice_OpenPropertyStore(
            Pointer<IMMDevice> This,
            STGMAccess stgmAccess,
            PPointer<Propsys.IPropertyStore> ppProperties);

    static native int IMMDevice_Activate(
            Pointer<IMMDevice> This,
            @NativeType(value = "REFIID") Pointer<Guiddef$IID> iid,
            @NativeType(value = "DWORD") int dwClsCtx,
            Pointer<PROPVARIANT> pActivationParams, /* optional */
            PPointer<?> ppInterface);

    static native int IMMDevice_GetState(
            Pointer<IMMDevice> This,
            @NativeType(value = "DWORD*") IntPointer pdwState);

    @Include(value = "Mmdeviceapi.h")
    public static class IMMDeviceEnumerator extends Unknwn.IUnknown<IMMDeviceEnumerator> {

        protected IMMDeviceEnumerator(final long ptr) {
            super(ptr);
        }

        /**
         * The returned device is read out of the slot before the slot itself is freed.
         */
        public IMMDevice GetDefaultAudioEndpoint(EDataFlow dataFlow, ERole role) {
            final PPointer<IMMDevice> ppEndpoint = PPointer.allocate(IMMDevice.class);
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

    @Include(value = "Mmdeviceapi.h")
    public static class IMMDevice extends Unknwn.IUnknown<IMMDevice> {

        protected IMMDevice(long ptr) {
            super(ptr);
        }

        /**
         * The id is copied into a Java String before the COM-allocated buffer is freed with
         * CoTaskMemFree; reading it after that call would touch freed memory. The out slot itself
         * is freed separately with STDLib.free.
         */
        public String GetId() {
            final PPointer<Byte> ppstrId = PPointer.allocate(Byte.class);
            try {
                HResult.check(MMDevice.IMMDevice_GetId(ptr, ppstrId),
                        new int[0]);
                final String strId = ppstrId.deref().asBytePointer().getString(100);
                Objbase.CoTaskMemFree(ppstrId.deref());
                return strId;
            } finally {
                STDLib.free(ppstrId);
            }
        }

        /**
         * Opens the device's property store with the given access mode, for example to read the
         * friendly-name key.
         */
        public Propsys.IPropertyStore OpenPropertyStore(STGMAccess stgmAccess) {
            final PPointer<Propsys.IPropertyStore> ppProperties = PPointer.allocate(Propsys.IPropertyStore.class);
            try {
                HResult.check(MMDevice.IMMDevice_OpenPropertyStore(ptr, stgmAccess, ppProperties), new int[0]);

                return ppProperties.deref().get();
            } finally {
                STDLib.free(ppProperties);
            }
        }

        /**
         * Only IAudioClient is supported, using the IID from WASAPI; any other type throws
         * IllegalArgumentException without a native call. Null activation parameters are passed as
         * a null pointer.
         */
        public <T> T Activate(Class<T> type, int dwClsCtx, PROPVARIANT pActivationParams) {
            if (WASAPI$IAudioClient.class.equals(type)) {
                final Guiddef$IID iid = WASAPI.iidAudioClient;

                final PPointer<T> ppInterface = PPointer.allocate(type);
                try {
                    HResult.check(MMDevice.IMMDevice_Activate(ptr,
                                    iid != null ? iid.ptr : null,
                                    dwClsCtx,
                                    pActivationParams != null ? pActivationParams.ptr : null,
                                    ppInterface),
                            new int[0]);

                    return ppInterface.deref().get();
                } finally {
                    STDLib.free(ppInterface);
                }
            }
            throw new IllegalArgumentException("Unknown type: " + type);
        }

        /**
         * The DWORD written by the native call is mapped to a State constant through
         * JNI.fromValue.
         */
        public State GetState() {
            final IntPointer pdwState = IntPointer.allocate();
            try {
                HResult.check(MMDevice.IMMDevice_GetState(ptr, pdwState),
                        new int[0]);

                return State.fromValue(pdwState.intValue());
            } finally {
                STDLib.free(pdwState);
            }
        }
    }

    // Device states reported by GetState, each carrying its native value.
    @Include(value = "Mmdeviceapi.h")
    public enum State implements IntEnum<State> {
        DEVICE_STATE_ACTIVE,
        DEVICE_STATE_DISABLED,
        DEVICE_STATE_NOTPRESENT,
        DEVICE_STATE_UNPLUGGED;
        @Override
        public native int value();
        public static State fromValue(int value) {
            return JNI.fromValue(value, State.values());
        }
    }
}
