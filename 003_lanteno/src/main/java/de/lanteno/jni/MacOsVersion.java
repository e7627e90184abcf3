/*
 * Five constants, __MAC_10_10 through __MAC_10_14, used as AvailableOn values.
 */
package de.lanteno.jni;

public enum MacOsVersion
{
    __MAC_10_10,
    __MAC_10_11,
    __MAC_10_12,
    __MAC_10_13,
    __MAC_10_14
}
