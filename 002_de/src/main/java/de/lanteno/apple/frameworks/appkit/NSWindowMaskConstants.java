/*
 * Lists single-bit window mask values; each name gives the decimal value of its bit, for example
 * mask512 is 1 << 9.
 */
package de.lanteno.apple.frameworks.appkit;

/**
 * NSWindow masks.
 */
public interface NSWindowMaskConstants {

    int mask2 = 1 << 1;
    int mask64 = 1 << 6;
    int mask128 = 1 << 7;
    int mask256 = 1 << 8;
    int mask512 = 1 << 9;
    int mask65536 = 1 << 16;
    int mask524288 = 1 << 19;
    int mask1048576 = 1 << 20;
    int mask2097152 = 1 << 21;
    int mask65536Second = 1 << 16;
}
