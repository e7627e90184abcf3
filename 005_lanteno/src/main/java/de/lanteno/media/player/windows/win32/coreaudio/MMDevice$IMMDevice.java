package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.Guiddef$IID;
import de.lanteno.jni.win32.HResult;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.PROPVARIANT;
import de.lanteno.jni.win32.Propsys;
import de.lanteno.jni.win32.Unknwn;

/**
 * Wraps an IMMDevice COM pointer. Each method allocates its native out-parameter and frees it in
 * finally, even when HResult.check throws.
 */
@Include(value = "Mmdeviceapi.h")
public class MMDevice$IMMDevice extends Unknwn.IUnknown<MMDevice$IMMDevice> {

    protected MMDevice$IMMDevice(long ptr) {
        super(ptr);
    }

    public String GetId() {
        // Receives a COM-allocated ID string, which is freed with CoTaskMemFree once it has been
        // copied into a Java string.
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

    public Propsys.IPropertyStore OpenPropertyStore(STGMAccess stgmAccess) {
        final PPointer<Propsys.IPropertyStore> ppProperties = PPointer.allocate(Propsys.IPropertyStore.class);
        try {
            HResult.check(MMDevice.IMMDevice_OpenPropertyStore(ptr, stgmAccess, ppProperties), new int[0]);

            return ppProperties.deref().get();
        } finally {
            STDLib.free(ppProperties);
        }
    }

    public <T> T Activate(Class<T> type, int dwClsCtx, PROPVARIANT pActivationParams) {
        // Only IAudioClient is supported; any other type throws IllegalArgumentException.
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

                // Under COM rules, the activated interface belongs to the caller, who must release
                // it.
                return ppInterface.deref().get();
            } finally {
                STDLib.free(ppInterface);
            }
        }
        throw new IllegalArgumentException("Unknown type: " + type);
    }

    public MMDevice$State GetState() {
        final IntPointer pdwState = IntPointer.allocate();
        try {
            HResult.check(MMDevice.IMMDevice_GetState(ptr, pdwState),
                    new int[0]);

            return MMDevice$State.fromValue(pdwState.intValue());
        } finally {
            STDLib.free(pdwState);
        }
    }
}
