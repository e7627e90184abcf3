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
import de.lanteno.jni.win32.Propsys$IPropertyStore;

/**
 * initguid.h must come first so the GUIDs and the property key from the later headers are defined,
 * not only declared.
 */
@Includes({@Include("initguid.h"), @Include("Mmdeviceapi.h"), @Include("Functiondiscoverykeys_devpkey.h")})
public class MMDevice extends Library
{
    @NativeConstant
    private static native Guiddef.CLSID CLSID_MMDeviceEnumerator();

    @NativeConstant
    private static native Guiddef.IID IID_IMMDeviceEnumerator();

    @NativeConstant
    private static native PROPERTYKEY PKEY_Device_FriendlyName();


    // Read once by native calls during class initialization; a failure there fails loading of
    // MMDevice itself.
    public static Guiddef.CLSID MMDeviceEnumeratorClsid = CLSID_MMDeviceEnumerator();
    public static Guiddef.IID MMDeviceEnumeratorIid = IID_IMMDeviceEnumerator();
    public static PROPERTYKEY friendlyNameKey = PKEY_Device_FriendlyName();

    static native int IMMDeviceEnumerator_GetDefaultAudioEndpoint(Pointer<MMDevice$IMMDeviceEnumerator> p, EDataFlow dataFlow, ERole role, PPointer<MMDevice$IMMDevice> device);

    // Receives a wide string that the API allocates; the caller must release it with
    // CoTaskMemFree.
    static native int IMMDevice_GetId(Pointer<MMDevice$IMMDevice> p, @NativeType("LPWSTR*") PPointer<?> id);

    static native int IMMDevice_OpenPropertyStore(Pointer<MMDevice$IMMDevice> p, STGMAccess access, PPointer<Propsys$IPropertyStore> store);

    static native int IMMDevice_Activate(Pointer<MMDevice$IMMDevice> p,
        @NativeType("REFIID") Pointer<Guiddef.IID> iid,
        @NativeType("DWORD") int clsContext,
        Pointer<PROPVARIANT> activationParams,
        PPointer<?> result);

    static native int IMMDevice_GetState(Pointer<MMDevice$IMMDevice> p, @NativeType("DWORD*") IntPointer state);
}
