package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public enum Winbase$STORAGE_BUS_TYPE implements IntEnum<Winbase$STORAGE_BUS_TYPE> {
    BusTypeUnknown,
    BusTypeScsi,
    BusTypeAtapi,
    BusTypeAta,
    BusType1394,
    BusTypeSsa,
    BusTypeFibre,
    BusTypeUsb,
    BusTypeRAID,
    BusTypeiScsi,
    BusTypeSas,
    BusTypeSata,
    BusTypeSd,
    BusTypeMmc,
    BusTypeVirtual,
    BusTypeFileBackedVirtual,
    BusTypeMax,
    BusTypeMaxReserved;
    // value() is native, so enum ordinals need not match native numbers. Compare values, never
    // ordinals.
    @Override public native int value();
    
    public static Winbase$STORAGE_BUS_TYPE fromValue(int id) {
        for (Winbase$STORAGE_BUS_TYPE t : values()) {
            if (t.value() == id) {
                return t;
            }
        }
        // Unknown ids return null rather than BusTypeUnknown, so callers must handle null.
        return null;
    }
}
