/*
 * Read-only view of a native marker struct: each getter passes the stored native pointer to a
 * static native accessor, and the type arrives as an int that MarkerType.fromValue converts.
 */
package de.lanteno.red;

import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

public class Marker extends Struct<Marker> {
    public static final long SIZEOF = SIZEOF();

    /**
     * Package-private, so markers are only built from native addresses within this package.
     */
    Marker(long ptr) {
        super(ptr);
    }

    public MarkerType Type() {
        return MarkerType.fromValue(Type(peer));
    }

    private static native int Type(long ptr);

    public long StartFrameNumber() {
        return StartFrameNumber(peer);
    }

    private static native long StartFrameNumber(long ptr);

    public long EndFrameNumber() {
        return EndFrameNumber(peer);
    }

    private static native long EndFrameNumber(long ptr);

    public boolean IsValid() {
        return IsValid(peer);
    }

    private static native boolean IsValid(long ptr);

    @SizeOf
    private static native long SIZEOF();
}
