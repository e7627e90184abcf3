/*
 * Reads one marker's type, start and end frame numbers and validity from a native struct at the
 * Struct peer, with one static native accessor per getter. Clip.getMarker creates instances only
 * for non-zero addresses. SIZEOF comes from native code when the class loads.
 */
package de.lanteno.red;

import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

public class Marker extends Struct<Marker> {

    public static final long SIZEOF;

    static {
        SIZEOF = SIZEOF();
    }

    Marker(long peer) {
        super(peer);
    }

    public MarkerType Type() {
        return MarkerType.fromValue(Type(peer));
    }
    private native static int Type(long handle);

    public long StartFrameNumber() {
        return StartFrameNumber(peer);
    }
    private native static long StartFrameNumber(long handle);

    public long EndFrameNumber() {
        return EndFrameNumber(peer);
    }
    private native static long EndFrameNumber(long handle);

    public boolean IsValid() {
        return IsValid(peer);
    }
    private native static boolean IsValid(long handle);

    @SizeOf private native static long SIZEOF();
}
