/*
 * Holds the vendor string shared by the Apple AAC stream and every VideoToolbox encoder.
 */
package de.lanteno.media.av;

public class AppleProvider {
    public static final String providerName = "Apple Media Frameworks";
}
