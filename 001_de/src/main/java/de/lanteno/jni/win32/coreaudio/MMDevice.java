/*
 * Wraps the Core Audio device interfaces: an IMMDeviceEnumerator yields the default IMMDevice for
 * a flow and role, and that device can report its id, state and property store or be activated
 * into a WASAPI.IAudioClient. Each wrapper method follows one pattern: it allocates a native out
 * slot, calls the package-private native function with the wrapped ptr, passes the HRESULT to
 * HResultException.checkAllowed, reads the result, and frees the slot in a finally block. The GUID
 * and property-key constants are read from native code once, when the class is initialized.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Guiddef;
import de.lanteno.jni.win32.PROPERTYKEY;
import de.lanteno.jni.win32.PROPVARIANT;
import de.lanteno.jni.win32.Propsys;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Unknwn;

@Includes({@Include("initguid.h"), @Include("Mmdeviceapi.h"), @Include("Functiondiscoverykeys_devpkey.h")})
public class MMDevice extends Library
{
    @NativeConstant
    private static native Guiddef.CLSID CLSID_MMDeviceEnumerator();

    @NativeConstant
    private static native Guiddef.IID IID_IMMDeviceEnumerator();

    @NativeConstant
    private static native PROPERTYKEY PKEY_Device_FriendlyName();


    // These are read once at class initialization from the native constants above. friendlyNameKey
    // is the property key for a device's display name in its property store.
    public static Guiddef.CLSID MMDeviceEnumeratorClsid = CLSID_MMDeviceEnumerator();
    public static Guiddef.IID MMDeviceEnumeratorIid = IID_IMMDeviceEnumerator();
    public static PROPERTYKEY friendlyNameKey = PKEY_Device_FriendlyName();

    static native int IMMDeviceEnumerator_GetDefaultAudioEndpoint(Pointer<IMMDeviceEnumerator> p, EDataFlow dataFlow, ERole role, PPointer<IMMDevice> device);

    static native int IMMDevice_GetId(Pointer<IMMDevice> p, @NativeType("LPWSTR*") PPointer<?> id);

    static native int IMMDevice_OpenPropertyStore(Pointer<IMMDevice> p, STGMAccess access, PPointer<Propsys.IPropertyStore> store);

    static native int IMMDevice_Activate(Pointer<IMMDevice> p,
        @NativeType("REFIID") Pointer<Guiddef.IID> iid,
        @NativeType("DWORD") int clsContext,
        Pointer<PROPVARIANT> activationParams,
        PPointer<?> result);

    static native int IMMDevice_GetState(Pointer<IMMDevice> p, @NativeType("DWORD*") IntPointer state);

    @Include("Mmdeviceapi.h")
    public static class IMMDevice extends Unknwn.IUnknown<IMMDevice>
    {
        protected IMMDevice(long address) {
            super(address);
        }

        /**
         * The native call stores a COM-allocated wide string in the slot. It is decoded as UTF-16
         * and released with CoTaskMemFree before returning, while the slot itself is freed in
         * finally.
         */
        public String GetId() {
            PPointer<Byte> id = PPointer.allocate(Byte.class);
            try {
                HResultException.checkAllowed(MMDevice.IMMDevice_GetId(ptr, id));
                String result = id.getPointer().asBytePointer().readUtf16(100);
                Objbase.CoTaskMemFree(id.getPointer());
                return result;
            } finally {
                STDLib.free(id);
            }
        }

        /**
         * Returns the property store written into the out slot. Only the slot is freed here; the
         * returned interface is not released.
         */
        public Propsys.IPropertyStore OpenPropertyStore(STGMAccess mode) {
            PPointer<Propsys.IPropertyStore> store = PPointer.allocate(Propsys.IPropertyStore.class);
            try {
                HResultException.checkAllowed(MMDevice.IMMDevice_OpenPropertyStore(ptr, mode, store));
                return store.getPointer().get();
            } finally {
                STDLib.free(store);
            }
        }

        /**
         * Only WASAPI.IAudioClient is supported; its IID comes from WASAPI.audioClientIid, and any
         * other class raises IllegalArgumentException. A null iid or activationParams reaches
         * native code as a null pointer, and clsContext is passed through unchanged.
         */
        public <T> T Activate(Class<T> interfaceClass, int clsContext, PROPVARIANT activationParams) {
            if (WASAPI.IAudioClient.class.equals(interfaceClass)) {
                Guiddef.IID iid = WASAPI.audioClientIid;
                PPointer<T> result = PPointer.allocate(interfaceClass);
                try {
                    HResultException.checkAllowed(MMDevice.IMMDevice_Activate(ptr, iid != null ? iid.ptr : null, clsContext, activationParams != null ? activationParams.ptr : null, result));
                    return result.getPointer().get();
                } finally {
                    STDLib.free(result);
                }
            }
            throw new IllegalArgumentException("Unknown type: " + interfaceClass);
        }

        /**
         * Reads the DWORD state into a native int and maps it to State. The int buffer is freed in
         * finally however the method exits.
         */
        public State GetState() {
            IntPointer state = IntPointer.allocate();
            try {
                HResultException.checkAllowed(MMDevice.IMMDevice_GetState(ptr, state));
                return State.fromValue(state.getInt());
            } finally {
                STDLib.free(state);
            }
        }
    }

    @Include("Mmdeviceapi.h")
    public static class IMMDeviceEnumerator extends Unknwn.IUnknown<IMMDeviceEnumerator>
    {
        protected IMMDeviceEnumerator(long address) {
            super(address);
        }

        /**
         * Writes the endpoint for the given flow and role into an out slot and returns the wrapped
         * device. The slot is freed afterwards.
         */
        public IMMDevice GetDefaultAudioEndpoint(EDataFlow dataFlow, ERole defaultRole) {
            PPointer<IMMDevice> result = PPointer.allocate(IMMDevice.class);
            try {
                HResultException.checkAllowed(MMDevice.IMMDeviceEnumerator_GetDefaultAudioEndpoint(ptr, dataFlow, defaultRole, result));
                return result.getPointer().get();
            } finally {
                STDLib.free(result);
            }
        }
    }

    // Device states as reported by IMMDevice.GetState; value() supplies each native constant.
    @Include("Mmdeviceapi.h")
    public enum State implements IntEnum<State>
    {
        DEVICE_STATE_ACTIVE
        , DEVICE_STATE_DISABLED
        , DEVICE_STATE_NOTPRESENT
        , DEVICE_STATE_UNPLUGGED;

        @Override
        public native int value();

        public static State fromValue(int value) {
            return JNI.enumFromValue(value, State.values());
        }
    }
}
