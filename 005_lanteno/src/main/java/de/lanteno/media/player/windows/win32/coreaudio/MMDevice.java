package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Guiddef$CLSID;
import de.lanteno.jni.win32.Guiddef$IID;
import de.lanteno.jni.win32.PROPERTYKEY;
import de.lanteno.jni.win32.PROPVARIANT;
import de.lanteno.jni.win32.Propsys;

/**
 * initguid.h comes first so that the device headers define their GUID and property-key constants
 * instead of only declaring them.
 */
@Includes(value = {
        @Include(value = "initguid.h"),
        @Include(value = "Mmdeviceapi.h"),
        @Include(value = "Functiondiscoverykeys_devpkey.h")
})
public class MMDevice extends Library {

    public static Guiddef$IID iidEnumerator;
    public static Guiddef$CLSID clsidEnumerator;
    public static PROPERTYKEY pkeyFriendlyName;

    static {
        // The native constants are read once, at class load, and kept in these public static
        // fields.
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

    // Implementation of MMDevice$IMMDeviceEnumerator
    static native int IMMDeviceEnumerator_GetDefaultAudioEndpoint(
            Pointer<MMDevice$IMMDeviceEnumerator> This,
            EDataFlow dataFlow,
            ERole role,
            PPointer<MMDevice$IMMDevice> ppEndpoint);

    // Implementation of MMDevice$IMMDevice
    static native int IMMDevice_GetId(
            Pointer<MMDevice$IMMDevice> This,
            @NativeType(value = "LPWSTR*") PPointer<?> ppstrId);

    static native int IMMDevice_OpenPropertyStore(
            Pointer<MMDevice$IMMDevice> This,
            STGMAccess stgmAccess,
            PPointer<Propsys.IPropertyStore> ppProperties);

    // iid is passed as a pointer to the GUID; pActivationParams may be null.
    static native int IMMDevice_Activate(
            Pointer<MMDevice$IMMDevice> This,
            @NativeType(value = "REFIID") Pointer<Guiddef$IID> iid,
            @NativeType(value = "DWORD") int dwClsCtx,
            Pointer<PROPVARIANT> pActivationParams, /* optional */
            PPointer<?> ppInterface);

    // pdwState receives the device state as a DWORD.
    static native int IMMDevice_GetState(
            Pointer<MMDevice$IMMDevice> This,
            @NativeType(value = "DWORD*") IntPointer pdwState);
}
