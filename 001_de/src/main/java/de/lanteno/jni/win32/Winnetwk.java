/*
 * Resolves the remote network name behind a local device name (a mapped drive letter, for example)
 * through WNetGetConnection. It allocates a fixed 500-byte output buffer plus a length cell set to
 * 250, turns a non-success result into a NativeHandleException, and frees both native allocations
 * in a finally block.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.STDLib;

@Include(value = "Windows.h")
public class Winnetwk extends Library {
    
    public static String getConnectionName(String lpLocalName) throws NativeHandleException {
        // 250 * 2 bytes hold 250 two-byte characters, matching the 250 written into remoteLen
        // below.
        BytePointer bpIn = BytePointer.allocate(250 * 2);
        IntPointer remoteLen = IntPointer.fromArray(new int[]{250});
        try {
            // Masking with 0xFFFFFFFFL reads the DWORD result as unsigned, so error codes with the
            // high bit set stay positive when compared and reported.
            long retVal = WNetGetConnection(lpLocalName, bpIn, remoteLen) & 0xFFFFFFFFL;
            if (retVal != WinError.noError) {
                throw new NativeHandleException(retVal);
            }
            return bpIn.getString(250);
        }
        finally {
            STDLib.freePointer(bpIn);
            STDLib.freePointer(remoteLen);
        }
    }
    
    private static native int WNetGetConnection(
            @NativeType(value = "LPCTSTR") String lpLocalName,
            @NativeType(value = "LPTSTR") BytePointer lpRemoteName,
            @NativeType(value = "LPDWORD") IntPointer lpnLength
    );
}
