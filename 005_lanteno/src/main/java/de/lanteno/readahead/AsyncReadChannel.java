/*
 * Provides blocking reads and bulk transfers on top of one abstract asynchronous call,
 * requestPublisher, which yields a future of a reactive publisher of byte buffers. read blocks on
 * one publisher until the destination buffer is filled or the stream ends. transferAsync starts up
 * to maxMem reads of bufferSize bytes and writes each finished buffer to the target channel in
 * queue order. It requests a new read after each one it takes off the queue, so reading overlaps
 * with writing. A null future from requestPublisher means nothing more can be requested, and it
 * ends both paths.
 */
package de.lanteno.readahead;

import de.lanteno.content.InputSource2;
import de.lanteno.content.ChannelBase;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.reactivestreams.Publisher;

public abstract class AsyncReadChannel extends ChannelBase {

  /**
   * @return The input source this channel reads from
   */
  public abstract InputSource2 getSource();

  /**
   * Asynchronously reads data into a {@link ByteBuffer}.
   *
   * @param length Length to read
   * @return Future to notify when the operation is complete
   */
  public abstract CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int length);

  /**
   * Synchronously reads data into a {@link ByteBuffer}
   * @param dst the buffer into which bytes are to be transferred
   * @return Number of bytes read, or -1 if no data can be requested
   */
  @Override
  public final int read(ByteBuffer dst) {
    ensureOpen();
    CompletableFuture<Publisher<ByteBuffer>> initFuture = requestPublisher(dst.remaining());
    // A null future means no more data can be requested, so this reports end of stream.
    if (initFuture == null) {
      return -1;
    }
    // join blocks until the publisher is available. awaitResult then blocks until the subscriber
    // completes or fails, and returns the number of bytes it copied into dst.
    return BlockingBufferSubscriber.subscribeTo(initFuture.join(), dst).awaitResult();
  }

  public final CompletableFuture<Void> transferAsync(WritableByteChannel to, int bufferSize, int maxMem) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // The setup runs on the common pool, so the caller gets the future at once; drainQueue
    // completes that future, not this task.
    CompletableFuture.runAsync(() -> {
      Queue<CompletableFuture<ByteBuffer>> queue = new LinkedBlockingQueue<>();
      // maxMem counts buffers, not bytes: with bufferSize 65536 and maxMem 4, four 64 KiB reads
      // are started before the first write.
      for (int i = 0; i < maxMem; i++) {
        if (!enqueueRead(queue, bufferSize)) {
          break;
        }
      }
      drainQueue(queue, bufferSize, Collections.synchronizedList(new ArrayList<>()), to, future);
    })
        .whenComplete((v, t) -> {
          if (t != null) {
            future.completeExceptionally(t);
          }
        });
    return future;
  }

  private boolean enqueueRead(Queue<CompletableFuture<ByteBuffer>> queue, int bufferSize) {
    // Each read gets a fresh heap buffer of bufferSize bytes, and any checked exception from
    // requestBuffer is wrapped in a CompletionException.
    CompletableFuture<ByteBuffer> readFuture = callUnchecked(() -> requestBuffer(ByteBuffer.allocate(bufferSize)));
    if (readFuture == null) {
      return false;
    }
    queue.offer(readFuture);
    return true;
  }

  private void drainQueue(Queue<CompletableFuture<ByteBuffer>> queue,
      int bufferSize,
      List<CompletableFuture<ByteBuffer>> inFlight,
      WritableByteChannel to,
      CompletableFuture<Void> mainFuture) {

    // An empty queue means the source refused further reads, so the transfer completes once every
    // write still in flight has settled.
    CompletableFuture<ByteBuffer> outbound = queue.poll();
    if (outbound == null) {
      CompletableFuture.allOf(inFlight.toArray(new CompletableFuture[0])).whenComplete((v, t) -> {
        if (t != null) {
          mainFuture.completeExceptionally(t);
        } else {
          mainFuture.complete(null);
        }
      });
      return;
    }

    // The next read is requested before this buffer is written, which keeps the read-ahead depth
    // steady; if the read is refused, the queue just gets shorter.
    enqueueRead(queue, bufferSize);
    CompletableFuture<ByteBuffer> writeFuture = outbound
        .thenApplyAsync(b -> {
          callUnchecked(() -> {
            // flip switches the filled buffer to draining, and write is looped because a channel
            // may accept fewer bytes than remain.
            b.flip();
            while (b.hasRemaining()) {
              to.write(b);
            }
            return b;
          });
          return b;
        })
        .whenComplete((b, t) -> {
          if (t != null) {
            mainFuture.completeExceptionally(t);
          } else {
            try {
              // The recursion starts only after this write completes, so writes reach the target
              // strictly in queue order and never at the same time.
              drainQueue(queue, bufferSize, inFlight, to, mainFuture);
            } catch (Throwable ex) {
              mainFuture.completeExceptionally(ex);
            }
          }
        });
    inFlight.add(writeFuture);
    // Finished writes are pruned, so inFlight holds only running writes for the final allOf to
    // wait on.
    inFlight.removeIf(CompletableFuture::isDone);

  }

  private CompletableFuture<ByteBuffer> requestBuffer(ByteBuffer dst) {
    CompletableFuture<Publisher<ByteBuffer>> initFuture = requestPublisher(dst.remaining());
    if (initFuture == null) {
      return null;
    }
    return BufferingSubscriber.collect(initFuture, dst);
  }

  private static <R> R callUnchecked(Callable<R> callable) {
    try {
      return callable.call();
    } catch (Exception e) {
      throw new CompletionException(e);
    }
  }

}
