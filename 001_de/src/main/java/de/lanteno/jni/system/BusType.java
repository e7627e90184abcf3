/*
 * Maps integer codes to bus types: 1 is PCI, 2 USB, 3 SCSI; any other code gives null.
 */
package de.lanteno.jni.system;

public enum BusType
{
    PCI,
    USB,
    SCSI,
    ;

    static BusType fromCode(int code)
    {
        switch (code)
        {
            case 1:
                return PCI;
            case 2:
                return USB;
            case 3:
                return SCSI;
            default:
                return null;
        }
    }
}
