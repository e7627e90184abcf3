/*
 * Holds packet side data as a Java byte array with its declared size and type, and can copy it
 * back into native memory.
 */
package de.lanteno.ffmpeg.sidedata;

import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideDataType;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;

public class PacketSideData
{

    private byte[] data;
    
    private int size;
    
    private AVPacketSideDataType type;
    
    public PacketSideData(byte[] data, int size, AVPacketSideDataType type)
    {
        this.data = data;
        this.size = size;
        
        this.type = type;
    }
    
    public byte[] getData() {
        return data;
    }

    /**
     * Allocates exactly size zeroed bytes and copies the whole array in, so the array must not be
     * longer than size. The caller owns the returned memory.
     */
    public BytePointer toBytePointer() {
        BytePointer result = AVUtilLib.av_mallocz(getSize()).asBytePointer();
        result.setBytes(getData());
        return result;
    }

    public int getSize() {
        return size;
    }
    
    public AVPacketSideDataType getType() {
        return type;
    }
    
}
