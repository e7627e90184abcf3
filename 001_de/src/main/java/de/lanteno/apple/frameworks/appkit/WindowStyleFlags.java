/*
 * Single-bit int masks with values 128, 256 and 512.
 */
package de.lanteno.apple.frameworks.appkit;

public interface WindowStyleFlags {
    public static final int BIT_7 = 1 << 7;
    public static final int BIT_8 = 1 << 8;
    public static final int BIT_9 = 1 << 9;
}
