/*
 * Holds buffers that a protocol pulled but could not handle, and hands them out again before
 * anything new is fetched from upstream; push, peek and pullBuffer share one concurrent FIFO
 * queue.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class BufferQueue implements BufferSource {
    private Queue<MediaBuffer> queue;
    final FilterElement owner;

    BufferQueue(FilterElement owner) {
        this.owner = owner;
        queue = new ConcurrentLinkedQueue<>();
    }

    void push(MediaBuffer buffer) {
        queue.add(buffer);
    }

    MediaBuffer peek() {
        return queue.peek();
    }

    @Override
    public MediaBuffer pullBuffer() {
        // Queued buffers come first, so a buffer that was handed back keeps its place ahead of
        // fresh upstream data.
        MediaBuffer buffer = queue.poll();
        if (buffer != null) {
            return buffer;
        }

        return owner.findUpstream().getBuffer();
    }

    public void releaseAll() {
        MediaBuffer buffer;
        while ((buffer = queue.poll()) != null) {
            buffer.release();
        }
    }
}
