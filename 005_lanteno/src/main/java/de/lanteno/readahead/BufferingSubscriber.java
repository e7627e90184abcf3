/*
 * Collects every chunk a publisher emits into one destination buffer and returns the filled buffer
 * through a cancellable future. collect waits for the publisher future, subscribes, and copies the
 * subscriber's internal result into a CancellableBufferFuture, so cancelling the returned future
 * also cancels the stream subscription. A failure of either the publisher future or the stream
 * completes the returned future exceptionally.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

class BufferingSubscriber implements Subscriber<ByteBuffer> {

  private final ByteBuffer target;
  /**
   * Visible in the package so CancellableBufferFuture can cancel the active subscription.
   */
  final AtomicReference<Subscription> subscription = new AtomicReference<>();
  private final CompletableFuture<ByteBuffer> result = new CompletableFuture<>();

  private BufferingSubscriber(ByteBuffer target) {
    this.target = target;
  }

  static CompletableFuture<ByteBuffer> collect(CompletableFuture<Publisher<ByteBuffer>> future, ByteBuffer dst) {
    BufferingSubscriber operation = new BufferingSubscriber(dst);
    var cancellable = new CancellableBufferFuture(operation);
    future.whenComplete((pub, err) -> {
      if (err == null) {
        pub.subscribe(operation);
        // CompletableFuture does not propagate cancellation to antecedents, so this
        // must be propagated through the cancellable future
        operation.result.whenComplete((res, e) -> {
          if (e == null) {
            cancellable.complete(res);
          } else {
            cancellable.completeExceptionally(e);
          }
        });
      } else {
        cancellable.completeExceptionally(err);
      }
    });
    return cancellable;
  }

  @Override
  public void onSubscribe(Subscription s) {
    Preconditions.checkNotNull(s);
    // Only the first subscription is kept and any later one is cancelled; all data is requested up
    // front, with no back-pressure.
    if (subscription.compareAndSet(null, s)) {
      s.request(Long.MAX_VALUE);
    } else {
      s.cancel();
    }
  }

  @Override
  public void onNext(ByteBuffer buffer) {
    append(buffer);
  }

  public void append(ByteBuffer dataChunk) {
    Preconditions.checkNotNull(dataChunk);
    // Chunks are copied in arrival order and the target is never flipped, so at completion its
    // position equals the number of bytes collected.
    target.put(dataChunk);
  }

  @Override
  public void onError(Throwable t) {
    Preconditions.checkNotNull(t);
    result.completeExceptionally(t);
  }

  @Override
  public void onComplete() {
    result.complete(target);
  }

}
