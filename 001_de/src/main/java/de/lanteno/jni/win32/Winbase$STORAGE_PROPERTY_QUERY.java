package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * Input for ioctlStorageQueryProperty. Its native size is SIZEOF, which gives the input buffer
 * length.
 */
@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public class Winbase$STORAGE_PROPERTY_QUERY extends Struct<Winbase$STORAGE_PROPERTY_QUERY> {
    
    protected Winbase$STORAGE_PROPERTY_QUERY(long peer) {
        super(peer);
    }
    
    @SizeOf private static native long SIZEOF();
    
    public static final long SIZEOF = Winbase$STORAGE_PROPERTY_QUERY.SIZEOF();

    // Takes STORAGE_PROPERTY_ID.value(), not ordinal(), because the two need not match.
    public native int PropertyId();
    public native void PropertyId(
            @NativeType(value = "STORAGE_PROPERTY_ID") int propertyId
            );

    // A raw native query type code.
    public native int QueryType();
    public native void QueryType(
            @NativeType(value = "STORAGE_QUERY_TYPE") int queryType
            );
}
