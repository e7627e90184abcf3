/*
 * Free-block callback for a custom CoreMedia block source: when invoked, it releases the
 * MediaBuffer that backs the block and then drops the KeepAlive registration of the block source.
 */
package de.lanteno.media.av.util;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.coremedia.CMBlockBufferCustomBlockSource;
import de.lanteno.apple.frameworks.coremedia.CoreMedia;
import de.lanteno.jna.KeepAlive;
import de.lanteno.media.codec.MediaBuffer;

final class CMUtil$2 implements CoreMedia.FreeBlock {

    final MediaBuffer buffer;
    final CMBlockBufferCustomBlockSource source;

    CMUtil$2(MediaBuffer buffer, CMBlockBufferCustomBlockSource source) {
        this.buffer = buffer;
        this.source = source;
    }

    @Override
    public void invoke(Pointer refCon, Pointer memoryBlock, long sizeInBytes) {
        buffer.release();
        KeepAlive.release(source);
    }
}
