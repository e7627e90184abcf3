/*
 * Wraps one native packet side-data entry, with native accessors for its data pointer, byte size
 * and type, and copies that entry into a Java SideData.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.packet.SideData;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVPacketSideData extends Struct<AVPacketSideData>
{
    public native BytePointer data();

    public native void data(@NativeAlias(name = "uint8_t*") BytePointer data);

    public native int size();
    public native void size(int size);

    public native AVPacketSideDataType type();

    public native void type(AVPacketSideDataType type);

    @NativeOnly
    private static native long SIZEOF();

    public static final long SIZEOF = SIZEOF();

    protected AVPacketSideData(long address)
    {
        super(address);
    }

    /**
     * Allocates a size() byte array, fills it from the native data pointer through getBytes2, and
     * builds a SideData from that result, the same size and type(). A size of 0 gives an empty
     * array.
     */
    public SideData toPacketSideData()
    {
        int sideDataSize = this.size();
        byte[] bytes = new byte[sideDataSize];
        BytePointer sideDataBytePointer = this.data();

        return new SideData(sideDataBytePointer.getBytes2(bytes), sideDataSize, this.type());
    }
}
