package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;
import de.lanteno.jni.Pointer;

/**
 * Free callback type taken by av_buffer_create_b.
 */
@Marked
public interface AVUtilLib$FreeAVBufferCallback
{
    void free(@Labeled("uint8_t*") Pointer<Byte> pointer);
}
