package de.lanteno.jni.win32;

import java.util.stream.IntStream;

public class HResultException extends RuntimeException {

    public HResultException(int hr) {
        super(describe(hr));
    }

    public static String describe(int hr) {
        // 0x80070005 gives code 0x5 and facility 0x7; the 0x1fff mask drops the sign bits that the
        // arithmetic shift carries.
        return "[hresult: 0x" + Integer.toHexString(hr) + ", code: 0x" + Integer.toHexString(hr & 0xffff) + ", facility: 0x" + Integer.toHexString(hr >> 16 & 0x1fff) + "]";
    }

    private static void throwOnError(int hr) {
        if (hr != WinError.noError) {
            throw new HResultException(hr);
        }
    }

    /**
     * Throws unless the hresult is one of the accepted hresults or no error; returns the hresult.
     */
    public static int requireOneOf(int hr, int... requiredHResults) {
        // An accepted hresult is returned even if it is an error; any other value throws unless it
        // equals WinError.noError.
        if (IntStream.of(requiredHResults).noneMatch(c -> c == hr)) {
            throwOnError(hr);
        }
        return hr;
    }

    /**
     * Throws unless the hresult is one of the accepted hresults or no error; returns the hresult.
     */
    public static int requireAnyOf(int hr, int... requiredHResults) {
        if (IntStream.of(requiredHResults).noneMatch(c -> c == hr)) {
            throwOnError(hr);
        }
        return hr;
    }

    /**
     * Unconditionally fetches the last error (must be directly called after the
     * erroneous api call) and throws if it is an error.
     */
    public static void checkLastError() {
        checkLastErrorIf(true);
    }

    public static void checkLastErrorIf(boolean condition) {
        if (condition) {
            // With no accepted codes, any last error other than WinError.noError throws.
            requireAnyOf(Winbase.GetLastError());
        }
    }
}
