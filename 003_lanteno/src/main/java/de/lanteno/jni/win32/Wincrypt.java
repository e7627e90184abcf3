/*
 * Wraps the Windows data protection calls CryptProtectData and CryptUnprotectData so Java byte
 * arrays can be protected and unprotected. protect and unprotect both delegate to cryptData, which
 * places the input and entropy in native DATA_BLOB structs, calls the chosen native function,
 * copies the output blob into a new array and releases every native buffer and struct in a finally
 * block. A failed call surfaces as an HResultException carrying GetLastError. The CRYPTPROTECT_
 * flags are read from native code at class initialization and may be OR-ed into the flags
 * argument.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@PlatformTargets(value = {
        @PlatformTarget(name = "Windows.h"),
        @PlatformTarget(name = "Wincrypt.h")
        })
public class Wincrypt extends Library {

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Wincrypt.h")
    })
    public static class DATA_BLOB extends Struct<DATA_BLOB> {

        public static final long SIZEOF = DATA_BLOB.SIZEOF();

        @NativeOnly private static native long SIZEOF();

        protected DATA_BLOB(long peer) {
            super(peer);
        }

        public native int cbData();

        public native void cbData(@NativeAlias(name = "DWORD") int cbData);

        public native BytePointer pbData();

        public native void pbData(@NativeAlias(name = "BYTE*") BytePointer pbData);
    }

    @NativeFunction
    private static native int CRYPTPROTECT_LOCAL_MACHINE();

    public static final int CRYPTPROTECT_LOCAL_MACHINE_FLAG = CRYPTPROTECT_LOCAL_MACHINE();

    @NativeFunction
    private static native int CRYPTPROTECT_UI_FORBIDDEN();

    public static final int CRYPTPROTECT_UI_FORBIDDEN_FLAG = CRYPTPROTECT_UI_FORBIDDEN();

    @NativeFunction
    private static native int CRYPTPROTECT_AUDIT();

    public static final int CRYPTPROTECT_AUDIT_FLAG = CRYPTPROTECT_AUDIT();

    @NativeFunction
    private static native int CRYPTPROTECT_VERIFY_PROTECTION();

    public static final int CRYPTPROTECT_VERIFY_PROTECTION_FLAG = CRYPTPROTECT_VERIFY_PROTECTION();

    // Only unprotect with the same entropy bytes can recover the data.
    public static byte[] protect(byte[] data, byte[] optEntropy, int flags) {
        return cryptData(data, optEntropy, flags, true);
    }

    public static byte[] unprotect(byte[] data, byte[] optEntropy, int flags) {
        return cryptData(data, optEntropy, flags, false);
    }

    // data and optEntropy are both read for their length, so neither may be null; an empty
    // optEntropy still builds a zero-length blob instead of passing null.
    private static byte[] cryptData(byte[] data, byte[] optEntropy, int flags, boolean protect) {
        // convert data and entropy to DATA_BLOBs
        BytePointer dataBytePtr = BytePointer.of(data);
        // Each DATA_BLOB obtained here through STDLib.resolveLibraryPaths is handed back with
        // STDLib.freeStruct in the finally block.
        DATA_BLOB dataBlob = STDLib.resolveLibraryPaths(DATA_BLOB.class).get();
        dataBlob.cbData(data.length);
        dataBlob.pbData(dataBytePtr);

        BytePointer entropyBytePtr = BytePointer.of(optEntropy);
        DATA_BLOB entropyBlob = STDLib.resolveLibraryPaths(DATA_BLOB.class).get();
        entropyBlob.cbData(optEntropy.length);
        entropyBlob.pbData(entropyBytePtr);

        DATA_BLOB resultBlob = STDLib.resolveLibraryPaths(DATA_BLOB.class).get();

        try {
            boolean success;
            if (protect) {
                // The description, reserved and prompt arguments are null; the output blob's
                // buffer is filled by the native call and later freed with LocalFree.
                success = CryptProtectData(dataBlob.ptr, null, entropyBlob.ptr, null, null,
                        flags, resultBlob.ptr);
            } else {
                success = CryptUnprotectData(dataBlob.ptr, null, entropyBlob.ptr, null, null,
                        flags, resultBlob.ptr);
            }
            // GetLastError is read at once so that no later native call can overwrite the error
            // code.
            if (!success) {
                throw new HResultException(Winbase.GetLastError());
            }
            // The output is copied into a Java array before finally runs, because finally frees
            // resultBlob's buffer; for example a cbData of 16 gives a 16-element array.
            byte[] result = new byte[resultBlob.cbData()];
            resultBlob.pbData().getBytes2(result);
            return result;
        } finally {
            // Inputs and their structs go first, then resultBlob's data through freeLocalMemory,
            // and resultBlob itself last, because its pbData must still be readable in order to
            // free it.
            STDLib.release(dataBytePtr);
            STDLib.freeStruct(dataBlob);
            STDLib.release(entropyBytePtr);
            STDLib.freeStruct(entropyBlob);
            Winbase.freeLocalMemory(resultBlob.pbData());
            STDLib.freeStruct(resultBlob);

        }
    }

    // Both natives are private, so every call goes through cryptData and its cleanup.
    private static native boolean CryptProtectData(
            Pointer<DATA_BLOB> pDataIn,
            @NativeAlias(name = "LPCWSTR") BytePointer szDataDescr,
            Pointer<DATA_BLOB> pOptionalEntropy,
            @NativeAlias(name = "PVOID") Pointer<?> pvReserved,
            @NativeAlias(name = "CRYPTPROTECT_PROMPTSTRUCT*") Pointer<?> pPromptStruct,
            @NativeAlias(name = "DWORD") int dwFlags,
            Pointer<DATA_BLOB> pDataOut);

    private static native boolean CryptUnprotectData(
            Pointer<DATA_BLOB> pDataIn,
            @NativeAlias(name = "LPCWSTR*") BytePointer ppszDataDescr,
            Pointer<DATA_BLOB> pOptionalEntropy,
            @NativeAlias(name = "PVOID") Pointer<?> pvReserved,
            @NativeAlias(name = "CRYPTPROTECT_PROMPTSTRUCT*") Pointer<?> pPromptStruct,
            @NativeAlias(name = "DWORD") int dwFlags,
            Pointer<DATA_BLOB> pDataOut);
}
