/*
 * Converts integer status codes into unchecked exceptions: checkStatus returns on zero and throws
 * for any other value.
 */
package de.lanteno.cineform;

public class CFHDException extends RuntimeException {

    public CFHDException() {
    }

    public CFHDException(String message) {
        super(message);
    }

    public static void checkStatus(int cfErr) {
        if (cfErr == 0) {
            return;
        }
        throw new CFHDException(errorMessage(cfErr));
    }

    private static String errorMessage(int cfErr) {
        // Only the raw number is kept, so code 7 becomes "CFHD_Error: 7".
        return "CFHD_Error: " + cfErr;
    }
}
