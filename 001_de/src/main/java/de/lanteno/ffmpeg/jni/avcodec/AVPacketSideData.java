/*
 * Wraps one native AVPacketSideData entry, its data pointer, size and type. toPacketSideData
 * allocates a new byte array of size() bytes, fills it through getBytes2, and builds a
 * PacketSideData from those bytes, the size and the type; AVPacket.toPacket calls it for each
 * entry of a packet.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.sidedata.PacketSideData;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(value = "libavcodec/avcodec.h")
public class AVPacketSideData extends Struct<AVPacketSideData>
{
  @SizeOf
  private static native long SIZEOF();

  public static final long SIZEOF = SIZEOF();

  protected AVPacketSideData(long peer)
  {
    super(peer);
  }

  public native BytePointer data();

  public native void data(@CType(value = "uint8_t*") BytePointer value);

  public native int size();

  public native void size(int value);

  public native AVPacketSideDataType type();

  public native void type(AVPacketSideDataType value);

  public PacketSideData toPacketSideData()
  {
    final int dataSize = size();
    final byte[] data = new byte[dataSize];

    return new PacketSideData(data().getBytes2(data),dataSize,type());
  }
}
