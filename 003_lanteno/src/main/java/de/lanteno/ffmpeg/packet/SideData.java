/*
 * Carries one packet side-data entry, made of its bytes, a declared size and an FFmpeg type, and
 * can copy the entry into native memory.
 */
package de.lanteno.ffmpeg.packet;

import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideDataType;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;

public class SideData {

    private byte[] data;
    /**
     * Kept separately from data.length, and toBytePointer sizes its allocation from this value.
     */
    private int size;
    private AVPacketSideDataType type;

    public SideData(byte[] data, int size, AVPacketSideDataType type) {
        this.data = data;
        this.size = size;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    // allocates zeroed native memory of the side data size and copies the bytes into it
    public BytePointer toBytePointer() {
        BytePointer o = AVUtilLib.av_mallocz(getSize()).asBytePointer();
        o.setBytes(getData());
        // The block comes from av_mallocz, so it is released with av_free rather than by the Java
        // garbage collector.
        return o;
    }

    public int getSize() {
        return size;
    }

    public AVPacketSideDataType getType() {
        return type;
    }
}
