package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Fills a caller's buffer from a publisher and lets the caller block until the stream ends.
 */
class BlockingBufferSubscriber implements Subscriber<ByteBuffer> {

  private final AtomicReference<Subscription> subscription = new AtomicReference<>();
  private final ByteBuffer target;
  private int bytesReceived;
  private IOException error;
  private final CountDownLatch doneLatch = new CountDownLatch(1);

  private BlockingBufferSubscriber(ByteBuffer target) {
    this.target = target;
  }

  /**
   * Subscribes to the publisher and registers a buffer-filling subscriber
   *
   * @param publisher Publisher
   * @param target Target buffer
   * @return The operation that was subscribed to
   */
  public static BlockingBufferSubscriber subscribeTo(
      Publisher<ByteBuffer> publisher, ByteBuffer target) {
    BlockingBufferSubscriber operation = new BlockingBufferSubscriber(target);
    publisher.subscribe(operation);
    return operation;
  }

  @Override
  public void onSubscribe(Subscription s) {
    Preconditions.checkNotNull(s);
    if (subscription.compareAndSet(null, s)) {
      s.request(Long.MAX_VALUE);
    } else {
      s.cancel();
    }
  }

  @Override
  public void onNext(ByteBuffer buffer) {
    try {
      append(buffer);
    } catch (BufferOverflowException e) {
      Subscription s = subscription.get();
      if (s != null) {
        s.cancel();
      }
      onError(e);
    }
  }

  public void append(ByteBuffer dataChunk) {
    Preconditions.checkNotNull(dataChunk);
    // Counted before put, so a put that overflows the target has already been counted.
    bytesReceived += dataChunk.remaining();
    target.put(dataChunk);
  }

  @Override
  public void onError(Throwable t) {
    Preconditions.checkNotNull(t);
    if (t instanceof IOException) {
      this.error = (IOException) t;
    } else {
      this.error = new IOException(t);
    }
    // The latch's countdown happens-before await returns, so the waiting thread sees error and
    // bytesReceived.
    doneLatch.countDown();
  }

  @Override
  public void onComplete() {
    doneLatch.countDown();
  }

  /**
   * Blocks until the subscription is complete or an I/O error occurred while waiting for data
   * from the server.
   *
   * @return Total number of bytes the subscriber received in the buffer
   * @throws IOException on error
   */
  public int awaitResult() {
    try {
      try {
        // Waits with no timeout; it returns only after onComplete or onError.
        doneLatch.await();
      } catch (InterruptedException e) {
        // An interrupt ends the wait and is reported as an IOException.
        throw new IOException("Interrupted while waiting for subscriber to complete", e);
      }
      if (error != null) {
        throw error;
      }
      return bytesReceived;
    } catch (IOException e) {
      // The IOException escapes unchecked because awaitResult declares no checked exceptions.
      throw sneakyThrow(e);
    }
  }

  /** Rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
