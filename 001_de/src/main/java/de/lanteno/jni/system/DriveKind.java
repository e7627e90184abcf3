/*
 * Maps integer codes to drive kinds: 1 is SSD, 2 rotational, anything else null.
 */
package de.lanteno.jni.system;

public enum DriveKind
{
    SSD,
    ROTATIONAL,
    ;

    static DriveKind fromCode(int code)
    {
        switch (code)
        {
            case 1:
                return SSD;
            case 2:
                return ROTATIONAL;
            default:
                return null;
        }
    }
}
