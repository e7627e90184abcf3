/*
 * Cancelling this future first cancels the owning subscriber's stream subscription, if one has
 * been set, and then cancels the future itself.
 */
package de.lanteno.readahead;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Subscription;

class CancellableBufferFuture extends CompletableFuture<ByteBuffer> {

  final BufferingSubscriber owner;

  CancellableBufferFuture(BufferingSubscriber owner) {
    super();
    this.owner = owner;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    var s = owner.subscription.get();
    if (s != null) {
      s.cancel();
    }
    return super.cancel(mayInterruptIfRunning);
  }

}
