/*
 * Holds one public constant, the application bundle identifier string.
 */
package de.lanteno.apple.fcp;

public class FinalCutProInfo {
    public static final String bundleId = "com.apple.FinalCutPro";
}
