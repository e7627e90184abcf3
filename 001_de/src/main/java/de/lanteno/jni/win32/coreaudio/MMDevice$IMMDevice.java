package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.Guiddef;
import de.lanteno.jni.win32.HResultException;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.PROPVARIANT;
import de.lanteno.jni.win32.Propsys$IPropertyStore;
import de.lanteno.jni.win32.Unknwn$IUnknown;

@Include("Mmdeviceapi.h")
public class MMDevice$IMMDevice extends Unknwn$IUnknown<MMDevice$IMMDevice>
{
    protected MMDevice$IMMDevice(long address) {
        super(address);
    }

    public String GetId() {
        PPointer<Byte> id = PPointer.allocate(Byte.class);
        try {
            HResultException.checkAllowed(MMDevice.IMMDevice_GetId(ptr, id));
            // Copy the string before freeing it, because the memory belongs to COM until
            // CoTaskMemFree and is gone afterwards.
            String result = id.getPointer().asBytePointer().readUtf16(100);
            Objbase.CoTaskMemFree(id.getPointer());
            return result;
        } finally {
            // Frees only the out-pointer slot; the string itself was released with CoTaskMemFree
            // above.
            STDLib.free(id);
        }
    }

    public Propsys$IPropertyStore OpenPropertyStore(STGMAccess mode) {
        PPointer<Propsys$IPropertyStore> store = PPointer.allocate(Propsys$IPropertyStore.class);
        try {
            HResultException.checkAllowed(MMDevice.IMMDevice_OpenPropertyStore(ptr, mode, store));
            // The returned store holds its own COM reference, which the caller releases; only the
            // slot is freed here.
            return store.getPointer().get();
        } finally {
            STDLib.free(store);
        }
    }

    public <T> T Activate(Class<T> interfaceClass, int clsContext, PROPVARIANT activationParams) {
        // Only IAudioClient can be activated; any other class is rejected before native memory is
        // allocated.
        if (WASAPI$IAudioClient.class.equals(interfaceClass)) {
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
     * Maps the DWORD state through fromValue, so the result depends on the native constant values.
     */
    public MMDevice$State GetState() {
        IntPointer state = IntPointer.allocate();
        try {
            HResultException.checkAllowed(MMDevice.IMMDevice_GetState(ptr, state));
            return MMDevice$State.fromValue(state.getInt());
        } finally {
            STDLib.free(state);
        }
    }
}
