package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Block;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Pointer;

/**
 * Chains a free callback with releasing its native block.
 */
final class FreeCallbackWrapper implements AVUtilLib.FreeAVBufferCallback
{
    final AVUtilLib.FreeAVBufferCallback callback;
    final Block[] blocks;

    FreeCallbackWrapper(AVUtilLib.FreeAVBufferCallback callback, Block[] blocks)
    {
        this.callback = callback;
        this.blocks = blocks;
    }

    @Override
    public void free(@Labeled("uint8_t*") Pointer<Byte> pointer)
    {
        // The blocks array must be non-empty, or the release throws after the delegate has already
        // run.
        callback.free(pointer);
        // the native block wrapping this callback is no longer needed once the buffer is freed
        blocks[0].release();
    }
}
