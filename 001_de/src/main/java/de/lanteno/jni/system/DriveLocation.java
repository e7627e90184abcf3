/*
 * Maps integer codes to drive locations: 1 is internal, 2 external; any other code yields null.
 */
package de.lanteno.jni.system;

public enum DriveLocation
{
    INTERNAL,
    EXTERNAL,
    ;

    static DriveLocation fromCode(int code)
    {
        switch (code)
        {
            case 1:
                return INTERNAL;
            case 2:
                return EXTERNAL;
            default:
                return null;
        }
    }
}
