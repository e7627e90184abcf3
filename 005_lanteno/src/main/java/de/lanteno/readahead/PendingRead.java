/*
 * Tracks one in-flight source read through a cancel flag that the reader polls and a future that
 * is completed when the read ends, whatever the outcome. cancelAll flags only reads not yet done
 * and returns how many it flagged. awaitAll blocks until every read has completed and discards any
 * failure.
 */
package de.lanteno.readahead;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

class PendingRead {

  private final CompletableFuture<?> future = new CompletableFuture<>();
  private volatile boolean cancelled;

  boolean isDone() {
    return future.isDone();
  }

  void cancel() {
    // This does not complete the future; the reader must notice the flag and call complete.
    cancelled = true;
  }

  boolean isCancelled() {
    return cancelled;
  }

  void complete() {
    future.complete(null);
  }

  static int cancelAll(Collection<PendingRead> opList) {
    var numCanceled = new AtomicInteger();
    opList.forEach(f -> {
      if (!f.isDone()) {
        f.cancel();
        numCanceled.incrementAndGet();
      }
    });
    return numCanceled.get();
  }

  static void awaitAll(Collection<PendingRead> opList) {
    CompletableFuture.allOf(opList.stream()
            .map(f -> f.future)
            .toArray(CompletableFuture[]::new))
        .handle((x, y) -> (Void) null)
        .join();
  }

}
