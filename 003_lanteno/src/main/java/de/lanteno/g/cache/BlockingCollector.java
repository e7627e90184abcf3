/*
 * Copies every buffer a publisher emits into one target buffer and lets the caller block until the
 * publisher completes or fails. drain subscribes right away. awaitCount then waits on a one-shot
 * latch that onComplete or onError releases, and either returns the summed byte count or throws
 * the recorded error as IOException.
 */
package de.lanteno.g.cache;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

class BlockingCollector implements Subscriber<ByteBuffer>
{

    /**
     * Holds the first subscription only, so a second onSubscribe is cancelled and onNext can
     * cancel upstream on overflow.
     */
    final private AtomicReference<Subscription> subscription = new AtomicReference<>();
    final private ByteBuffer buffer ;

    // assume not more than 2'147'483'647
    private int count;
    private IOException error;

    private final CountDownLatch latch = new CountDownLatch(1);

    private BlockingCollector(final ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    public static BlockingCollector drain(final Publisher<ByteBuffer> publisher, final ByteBuffer buffer)
    {
        BlockingCollector collector = new BlockingCollector(buffer);
        publisher.subscribe(collector);
        return collector ;
    }

    @Override
    public void onSubscribe(final Subscription subscription)
    {
        Preconditions.checkNotNull(subscription);

        if (this.subscription.compareAndSet(null, subscription))
        {
            // Demand is unbounded, so the target buffer's free space is the only limit on what
            // arrives.
            subscription.request(Long.MAX_VALUE);
        }
        else
        {
            subscription.cancel();
        }
    }

    public void put(ByteBuffer buffer)
    {
        Preconditions.checkNotNull(buffer);
        // The count is added before copying; when the target has less room than the source, put
        // throws BufferOverflowException and copies nothing.
        this.count += buffer.remaining();
        this.buffer.put(buffer);

    }

    @Override
    public void onNext(ByteBuffer buffer)
    {
        try
        {
            put(buffer);
        }
        catch (BufferOverflowException e)
        {
            Subscription s = subscription.get();
            if (s != null)
            {
                s.cancel();
            }
            // The overflow ends the transfer: awaitCount then throws it wrapped in an IOException
            // instead of returning the count.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable throwable)
    {
        Preconditions.checkNotNull(throwable);
        if (throwable instanceof IOException)
        {
            error = (IOException) throwable;
        }
        else
        {
            error = new IOException(throwable);
        }
        latch.countDown();
    }

    @Override
    public void onComplete()
    {
        latch.countDown();
    }


    @SneakyThrows
    public int awaitCount()
    {
        // block
        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while waiting for subscriber to complete", e);
        }
        // rethrow
        if (error != null)
        {
            throw error;
        }
        // read count
        return count;
    }
}
