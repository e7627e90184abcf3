/*
 * Single-bit int masks meant to be combined with OR. BIT_16_ALIAS has the same value as BIT_16
 * (65536), so using both still sets one bit.
 */
package de.lanteno.apple.frameworks.appkit;

public interface WindowBehaviourFlags {
    public static final int BIT_1 = 1 << 1;
    
    public static final int BIT_6 = 1 << 6;
    public static final int BIT_7 = 1 << 7; 
    public static final int BIT_8 = 1 << 8;
    public static final int BIT_9 = 1 << 9;
    public static final int BIT_16 = 1 << 16;
    
    public static final int BIT_19 = 1 << 19;

    public static final int BIT_20 = 1 << 20;
    public static final int BIT_21 = 1 << 21;
    public static final int BIT_16_ALIAS = 1 << 16;
}
