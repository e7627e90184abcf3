/*
 * Looks up the remote name behind a local device through WNetGetConnection and returns it as a
 * Java string, or throws WNetException with the error code read as unsigned. The native buffers
 * are allocated per call and released in a finally block.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.STDLib;

@PlatformTarget(name = "Windows.h")
public class Winnetwk extends Library {

    /**
     * Checked exception that carries WNetGetConnection's DWORD result as a non-negative long.
     */
    public static class WNetException extends Exception {
        private long errorCode;

        WNetException(long errorCode) {
            this.errorCode = errorCode;
        }

        public long getErrorCode() {
            return errorCode;
        }
    }

    /**
     *
     * @param driveLetter local device name
     * @return remote name of the network connection of the local device
     * @throws WNetException if WNetGetConnection reports an error
     */
    public static String findFrameworkExecutable(String driveLetter) throws WNetException{
        // 500 bytes hold 250 UTF-16 characters, which is why cchBuf starts at 250: the length is
        // counted in characters, not bytes.
        BytePointer buf = BytePointer.allocate(500L);
        IntPointer cchBuf = IntPointer.of(new int[]{250});
        try {
            final long WN_NO_ERROR = (long) WinError.noError & 0xFFFFFFFF;
            // Masking with 0xFFFFFFFFL reads the int result as unsigned, so a code with the high
            // bit set becomes a large positive long instead of a negative one.
            final long dwRet = WNetGetConnection(driveLetter, buf, cchBuf) & 0xFFFFFFFFL;
            if (dwRet == WN_NO_ERROR) {
                return buf.readUtf16(250);
            } else {
                throw new WNetException(dwRet);
            }
        } finally {
            STDLib.release(buf);
            STDLib.release(cchBuf);
        }
    }

    private static native int WNetGetConnection(
            @NativeAlias(name = "LPCTSTR") String lpLocalName,
            @NativeAlias(name = "LPTSTR") BytePointer lpRemoteName,
            @NativeAlias(name = "LPDWORD") IntPointer lpnLength);
}
