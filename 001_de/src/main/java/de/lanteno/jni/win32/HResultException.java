/*
 * Turns Win32 and COM status codes into unchecked exceptions whose message shows the full value,
 * its low 16 bits and bits 16 to 28. For 0x80070005 the message reads hresult 0x80070005, code
 * 0x5, facility 0x7. The check methods throw for any value that is neither allowed nor
 * WinError.noError.
 */
package de.lanteno.jni.win32;

import java.util.stream.IntStream;

public class HResultException extends RuntimeException {

    public HResultException(int hr) {
        super(hresultMessage(hr));
    }

    public static String hresultMessage(int hr) {
        return "[hresult: 0x" + Integer.toHexString(hr) +
                ", code: 0x" + Integer.toHexString(hr & 0xffff) +
                ", facility: 0x" + Integer.toHexString((hr >> 16) & 0x1fff) + "]";
    }

    private static void throwUnlessSuccess(int hr) {
        if(hr != WinError.noError) {
            throw new HResultException(hr);
        }
    }

    public static int checkAllowed(int hr, int... allowed) {
        if(IntStream.of(allowed).noneMatch(e -> e == hr)) {
            throwUnlessSuccess(hr);
        }
        return hr;
    }

    /**
     * With no allowed values, as from throwLastErrorIf, only WinError.noError passes.
     */
    public static int checkAllowedWithin(int hr, int... allowed) {
        if(IntStream.of(allowed).noneMatch(e -> e == hr)) {
            throwUnlessSuccess(hr);
        }
        return hr;
    }
    
    public static void throwLastError() {
        throwLastErrorIf(true);
    }
    
    /**
     * Even when the condition holds, nothing is thrown if the last error equals WinError.noError.
     */
    public static void throwLastErrorIf(boolean condition) {
        if(condition) {
            checkAllowedWithin(Winbase.GetLastError()); 
        }
    }
}
