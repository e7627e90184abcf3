/*
 * Encrypts and decrypts byte arrays with the Windows Data Protection API (CryptProtectData and
 * CryptUnprotectData). Both public entry points go through cryptData, which copies input and
 * entropy into natively allocated DATA_BLOB structs, makes the call, and copies the result back
 * into a Java array. Every native allocation is released in a finally block, including the output
 * buffer the system allocates, which goes back through Winbase.freeLocal.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "Wincrypt.h")})
public class Wincrypt extends Library {
    
    
    // The @Constant natives read the CRYPTPROTECT_* flag values; combine the cached public fields
    // with bitwise OR for the flags argument.
    @Constant private static native int CRYPTPROTECT_LOCAL_MACHINE();
    
    public static final int localMachine = Wincrypt.CRYPTPROTECT_LOCAL_MACHINE();
    @Constant private static native int CRYPTPROTECT_UI_FORBIDDEN();
    
    public static final int uiForbidden = Wincrypt.CRYPTPROTECT_UI_FORBIDDEN();
    @Constant private static native int CRYPTPROTECT_AUDIT();
    
    public static final int audit = Wincrypt.CRYPTPROTECT_AUDIT();
    @Constant private static native int CRYPTPROTECT_VERIFY_PROTECTION();
    
    public static final int verifyProtection = Wincrypt.CRYPTPROTECT_VERIFY_PROTECTION();
    
    // Decrypting the result with unprotectData requires the same entropy bytes.
    public static byte[] protectData(byte[] data, byte[] entropy, int flags) {
        return cryptData(data, entropy, flags, true);
    }
    
    public static byte[] unprotectData(byte[] data, byte[] entropy, int flags) {
        return cryptData(data, entropy, flags, false);
    }
    
    // The entropy is always passed, so callers must supply an array, possibly empty; no
    // description string or prompt struct is passed to either call.
    private static byte[] cryptData(byte[] data, byte[] entropy, int flags, boolean protectOrUnprotect) {
        BytePointer bpData = BytePointer.of(data);
        DATA_BLOB dataIn = STDLib.allocate(DATA_BLOB.class).get();
        dataIn.cbData(data.length);
        dataIn.pbData(bpData);

        BytePointer bpEntropy = BytePointer.of(entropy);
        DATA_BLOB dataEntropy = STDLib.allocate(DATA_BLOB.class)
                .get();
        dataEntropy.cbData(entropy.length);
        dataEntropy.pbData(bpEntropy);

        DATA_BLOB dataOut = STDLib.allocate(DATA_BLOB.class).get();
        try {
            boolean success;
            if (protectOrUnprotect) {
                // pDataOut receives a buffer the system allocates; its length and address are read
                // back from dataOut afterwards.
                success = CryptProtectData(dataIn.ptr, null, dataEntropy.ptr, null, null, flags, dataOut.ptr);
            }
            else {
                success = CryptUnprotectData(dataIn.ptr, null, dataEntropy.ptr, null, null, flags,
                        dataOut.ptr);
            }
            // On failure GetLastError is read at once, before the frees in the finally block make
            // further Win32 calls.
            if (!success) {
                throw new HResultException(Winbase.GetLastError());
            }
            // The result is copied into a Java array here, because its native buffer is released
            // in the finally block before this method returns.
            byte[] outBuffer = new byte[dataOut.cbData()];
            dataOut.pbData().getBytes2(outBuffer);

            return outBuffer;
        }
        finally {
            STDLib.free(bpData);
            STDLib.freeStruct(dataIn);
            STDLib.free(bpEntropy);
            STDLib.freeStruct(dataEntropy);
            
            // the output buffer is released with LocalFree
            Winbase.freeLocal(dataOut.pbData());
            
            // The output struct is freed last, because freeLocal above still reads pbData from it.
            STDLib.freeStruct(dataOut);
        }
    }
    
    private static native boolean CryptProtectData(
            Pointer<DATA_BLOB> pDataIn,
            @NativeType(value = "LPCWSTR") BytePointer szDataDescr,
            Pointer<DATA_BLOB> pOptionalEntropy,
            @NativeType(value = "PVOID") Pointer<?> pvReserved,
            @NativeType(value = "CRYPTPROTECT_PROMPTSTRUCT*") Pointer<?> pPromptStruct,
            @NativeType(value = "DWORD") int dwFlags,
            Pointer<DATA_BLOB> pDataOut
    );
    
    private static native boolean CryptUnprotectData(
            Pointer<DATA_BLOB> pDataIn,
            @NativeType(value = "LPCWSTR*") BytePointer ppszDataDescr,
            Pointer<DATA_BLOB> pOptionalEntropy,
            @NativeType(value = "PVOID") Pointer<?> pvReserved,
            @NativeType(value = "CRYPTPROTECT_PROMPTSTRUCT*") Pointer<?> pPromptStruct,
            @NativeType(value = "DWORD") int dwFlags,
            Pointer<DATA_BLOB> pDataOut
    );

    // Mirrors the Win32 DATA_BLOB: cbData is the byte count and pbData the address of the bytes.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "Wincrypt.h")})
    public static class DATA_BLOB extends Struct<DATA_BLOB> {

        protected DATA_BLOB(long peer) {
            super(peer);
        }

        @SizeOf private static native long SIZEOF();

        public static final long SIZEOF = DATA_BLOB.SIZEOF();

        public native int cbData();
        public native void cbData(@NativeType(value = "DWORD") int len);

        public native BytePointer pbData();
        public native void pbData(@NativeType(value = "BYTE*") BytePointer pbData);
    }
}
