/*
 * Reads the fields of a native marker record (type, start and end frame, validity) through static
 * native getters keyed by the inherited peer address.
 */
package de.lanteno.red;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

public class Marker extends Struct<Marker>
{
    /**
     * Computed by a native call during class initialization, so the native library must already be
     * loaded or initializing Marker fails with UnsatisfiedLinkError.
     */
    public static final long SIZEOF = SIZEOF();


    Marker(final long peer)
    {
        super(peer);
    }


    public MarkerType Type()
    {
        return MarkerType.fromValue(Type(peer));
    }

    private static native int Type(long peer);


    public long StartFrameNumber()
    {
        return StartFrameNumber(peer);
    }

    private static native long StartFrameNumber(long peer);


    public long EndFrameNumber()
    {
        return EndFrameNumber(peer);
    }

    private static native long EndFrameNumber(long peer);


    public boolean IsValid()
    {
        return IsValid(peer);
    }

    private static native boolean IsValid(long peer);


    @NativeOnly
    private static native long SIZEOF();
}
