/*
 * Takes the bytes of one source read that spans consecutive cache chunks and splits them into pool
 * buffers of the owner's chunk size. On finish, each filled buffer completes the matching
 * ReadAheadBuffer future in order. On failure, or when the buffer count does not match, the pool
 * buffers are freed and every chunk future fails. Each outcome completes the PendingRead and
 * removes it from the owner's pending set.
 */
package de.lanteno.readahead;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class ChunkReadHandler implements ChunkSink {

  final List<ManagedBuffer> buffers;
  final PendingRead pending;
  /**
   * Raw list whose elements are cast to ReadAheadBuffer where used.
   */
  final List chunks;
  final int chunkIndex;
  final ReadAheadChannel owner;

  ChunkReadHandler(ReadAheadChannel owner, PendingRead pending, List chunks, int chunkIndex) {
    this.pending = pending;
    this.chunks = chunks;
    this.chunkIndex = chunkIndex;
    this.owner = owner;
    buffers = new ArrayList<>();
  }

  @Override
  public boolean consume(ByteBuffer dataChunk) {
    // Returning false once the read is cancelled lets the subscriber abort the stream.
    if (pending.isCancelled()) {
      return false;
    }
    int remaining = dataChunk.remaining();
    while (remaining > 0) {
      var target = currentBuffer();
      int targetRemaining = target.remaining();
      // If the whole chunk fits, copy all of it. Otherwise copy only what fills the current
      // buffer: 10000 bytes arriving with 2768 free copies 2768, advances the source position by
      // hand, and the loop continues into a new buffer.
      if (targetRemaining >= remaining) {
        target.put(dataChunk);
      } else {
        // Must not put the entire buffer
        int position = dataChunk.position();
        target.put(dataChunk.slice(position, targetRemaining));
        dataChunk.position(position + targetRemaining);
      }
      remaining = dataChunk.remaining();
    }
    return true;
  }

  private ByteBuffer currentBuffer() {
    // A new pool buffer is taken only when the last one is full, so every buffer except the last
    // is full.
    if (buffers.isEmpty() || !buffers.getLast().getBuffer().hasRemaining()) {
      // Allocate another buffer as the current one is full or there is none
      buffers.add(owner.bufferPool.allocate(owner.chunkSize));
    }
    return buffers.getLast().getBuffer();
  }

  @Override
  public void fail(Throwable err) {
    buffers.forEach(owner.bufferPool::free);
    chunks.forEach(o -> ((ReadAheadBuffer) o).getFuture().completeExceptionally(err));
    pending.complete();
    owner.pendingReads.remove(pending);
  }

  @Override
  public void finish() {
    // The number of chunk-size buffers filled must equal the number of chunks requested; a
    // 70000-byte read with 32 KiB chunks expects 3.
    if (buffers.size() != chunks.size()) {
      buffers.forEach(owner.bufferPool::free);
      chunks.forEach(o ->
          ((ReadAheadBuffer) o).getFuture().completeExceptionally(
              new IllegalStateException("Number of buffers received["
                  + buffers.size() + "] != expected[" + chunks.size() + "]")));
      pending.complete();
      owner.pendingReads.remove(pending);
      return;
    }
    for (int i = 0; i < buffers.size(); i++) {
      ReadAheadBuffer currentChunk = (ReadAheadBuffer) chunks.get(i);
      currentChunk.getFuture().complete(buffers.get(i).flip2());
    }
    pending.complete();
    owner.pendingReads.remove(pending);
    ReadAheadChannel.LOG.debug("Successfully read chunk at index [{}]", chunkIndex);
  }

}
