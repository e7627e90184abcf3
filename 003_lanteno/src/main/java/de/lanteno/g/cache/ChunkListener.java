/*
 * Copies the byte buffers streamed for one pending read into pool blocks of the owner's chunk
 * size, one block per expected chunk. On finish, it hands each block to the matching chunk's
 * future. On failure, or when the block count differs from the chunk count, it returns every block
 * to the pool and fails all chunks. Either way it completes the PendingIo and removes it from the
 * owner's pending reads, which close waits on.
 */
package de.lanteno.g.cache;

import de.lanteno.memory.MemoryPool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Default listener for reading ahead chunk content.
 */
class ChunkListener implements LockedSubscriber.Listener {
    final List<MemoryPool.Block2> blocks;
    final ReadAheadChannel.PendingIo pending;
    final List chunks;
    final int index;

    final ReadAheadChannel owner;

    ChunkListener(ReadAheadChannel owner, ReadAheadChannel.PendingIo pending, List chunks, int index) {
        this.pending = pending;
        this.chunks = chunks;
        this.index = index;
        this.owner = Objects.requireNonNull(owner);
        this.blocks = new ArrayList<>();
    }

    @Override
    public boolean offer(ByteBuffer item) {
        // After cancellation, false is returned and none of the item's bytes are copied.
        if (pending.isCancelled()) {
            return false;
        }

        int numBytes;
        while ((numBytes = item.remaining()) > 0) {
            ByteBuffer currentBuffer;

            // fill the current block, spilling the rest of the item into the next one
            currentBuffer = currentBuffer();

            int remaining = currentBuffer.remaining();
            if (remaining >= numBytes) {
                currentBuffer.put(item);
            } else {
                // A slice does not move the item's position, so it is advanced by hand. Example: a
                // block with 20 bytes free and an item with 50 takes 20, and the loop puts the
                // other 30 into a new block.
                int pos = item.position();
                currentBuffer.put(item.slice(pos, remaining));
                item.position(pos + remaining);
            }
        }

        return true;
    }

    /**
     * Return the last allocated buffer if it has space left, otherwise allocate a new one.
     * @return A buffer with remaining() > 0.
     */
    private ByteBuffer currentBuffer() {
        // A new block is allocated only when there is none or the last one is full, so each block
        // except the last holds exactly chunkSize bytes.
        if (blocks.isEmpty() || !blocks.getLast().getBuffer().hasRemaining()) {
            blocks.add(owner.bufferPool.allocate(owner.chunkSize));
        }
        return blocks.getLast().getBuffer();
    }

    @Override
    public void fail(Throwable e) {
        blocks.forEach(owner.bufferPool::release);
        chunks.forEach(c -> ((RefCountedChunk) c).getFuture().completeExceptionally(e));
        pending.complete();
        owner.pendingReads.remove(pending);

    }

    @Override
    public void finish() {
        // With 32 KiB chunks and 3 chunks expected, 70 KiB of data fills 3 blocks and succeeds,
        // while 100 KiB needs 4 blocks and fails.
        if (blocks.size() != chunks.size()) {
            blocks.forEach(owner.bufferPool::release);
            chunks.forEach(c -> ((RefCountedChunk) c).getFuture().completeExceptionally(
                    new IllegalStateException("Number of buffers received[" + blocks.size() + "] != expected[" + chunks.size() + "]")));
            pending.complete();
            owner.pendingReads.remove(pending);
            return;
        }
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks and chunks are matched by position, both being in index order.
            RefCountedChunk chunk = (RefCountedChunk) chunks.get(i);
            chunk.getFuture().complete(blocks.get(i).flip2());
        }
        pending.complete();
        owner.pendingReads.remove(pending);

        ReadAheadChannel.log.debug("Successfully read chunk at index [{}]", index);
    }

}
