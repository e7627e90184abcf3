/*
 * Forwards each buffer from a publisher to a Listener, with one lock serialising every callback
 * and the subscriber's own cancellation. Once done is set, by a failure, a cancellation or a
 * second subscription, later callbacks do nothing. If a listener refuses a buffer, the upstream
 * subscription is cancelled and the listener is failed with CancellationException.
 */
package de.lanteno.g.cache;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Subscriber that forwards buffers to a listener under a lock.
 */
class LockedSubscriber implements Subscriber<ByteBuffer>
{
	private final Listener listener;
	private final AtomicReference<Subscription> subscription = new AtomicReference<>();
	/**
	 * Must be reentrant, because onNext calls cancel while it already holds the lock.
	 */
	private final Lock lock = new ReentrantLock();

	private boolean done; // guarded by lock

	private LockedSubscriber(Listener listener)
	{
		this.listener = listener;
	}

	static void subscribe(Publisher<ByteBuffer> publisher, Listener listener)
	{
		publisher.subscribe(new LockedSubscriber(listener));
	}

	public void onSubscribe(Subscription subscription)
	{
		lock.lock();
		try
		{
			if (done)
			{
				return;
			}
			Preconditions.checkNotNull(subscription);
			// Only the first subscription gets unbounded demand; a second one is cancelled and
			// marks the subscriber done.
			if (this.subscription.compareAndSet(null, subscription))
			{
				subscription.request(Long.MAX_VALUE);
			}
			else
			{
				done = true;
				subscription.cancel();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	public void onNext(ByteBuffer data)
	{
		lock.lock();
		try
		{
			if (done)
			{
				return;
			}
			// A false return from offer stops the stream through cancel.
			if (!listener.offer(data))
			{
				cancel();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	public void onError(Throwable throwable)
	{
		lock.lock();
		try
		{
			if (done)
			{
				return;
			}
			// done is set before notifying, so fail runs at most once across onError and cancel.
			done = true;
			listener.fail(throwable);
		}
		finally
		{
			lock.unlock();
		}
	}

	public void onComplete()
	{
		lock.lock();
		try
		{
			if (done)
			{
				return;
			}
			listener.finish();
		}
		finally
		{
			lock.unlock();
		}
	}

	private void cancel()
	{
		lock.lock();
		try
		{
			if (done)
			{
				return;
			}
			done = true;
			Subscription subscription = this.subscription.get();
			if (subscription != null)
			{
				subscription.cancel();
			}
			listener.fail(new CancellationException());
		}
		finally
		{
			lock.unlock();
		}
	}

	interface Listener
	{
		boolean offer(ByteBuffer data);
		void fail(Throwable throwable);
		void finish();
	}
}
