/*
 * Adapts a reactive-streams subscription to a ChunkSink and runs every callback under one
 * reentrant lock, so the sink never sees two calls at once. A closed flag is set by an error, a
 * second subscription or a refused chunk, and after that every later signal is ignored. When the
 * sink refuses a chunk by returning false from consume, the upstream subscription is cancelled and
 * the sink is failed with a CancellationException.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

class LockedSubscriber implements Subscriber<ByteBuffer> {

  private final ChunkSink sink;
  private final AtomicReference<Subscription> subscription = new AtomicReference<>();
  private final Lock lock = new ReentrantLock();
  /**
   * Read and written only while holding lock.
   */
  private boolean closed;

  private LockedSubscriber(ChunkSink sink) {
    this.sink = sink;
  }

  static void subscribeSink(Publisher<ByteBuffer> pub, ChunkSink sink) {
    pub.subscribe(new LockedSubscriber(sink));
  }

  @Override
  public void onSubscribe(Subscription s) {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      Preconditions.checkNotNull(s);
      if (subscription.compareAndSet(null, s)) {
        s.request(Long.MAX_VALUE);
      } else {
        closed = true;
        s.cancel();
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onNext(ByteBuffer buffer) {
    deliver(buffer);
  }

  public void deliver(ByteBuffer dataChunk) {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      if (!sink.consume(dataChunk)) {
        // abort takes the lock that is already held here, which works because the lock is
        // reentrant.
        abort();
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onError(Throwable t) {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      closed = true;
      sink.fail(t);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onComplete() {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      sink.finish();
    } finally {
      lock.unlock();
    }
  }

  private void abort() {
    lock.lock();
    try {
      if (closed) {
        return;
      }
      closed = true;
      var s = subscription.get();
      if (s != null) {
        s.cancel();
      }
      sink.fail(new CancellationException());
    } finally {
      lock.unlock();
    }
  }

}
