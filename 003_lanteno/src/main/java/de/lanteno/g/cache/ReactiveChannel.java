/*
 * Reads data that subclasses supply as reactive-streams publishers of buffers, each asked for up
 * to a given number of bytes. read blocks until one publisher has been copied into the caller's
 * buffer. transferTo streams everything into a writable channel without blocking the caller: it
 * keeps up to prefetch chunk reads queued, writes chunks one at a time in queue order on the
 * executor, and queues one new read per chunk taken until requestPublisher signals the end.
 */
package de.lanteno.g.cache;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelBase;
import de.lanteno.content.cache.ReadAheadPolicy;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public abstract class ReactiveChannel extends ChannelBase
{



    public abstract ChunkCache getChunkCache();
    public abstract ReadAheadPolicy getReadAheadPolicy();

    /**
     * Returns {@code null} at end of stream.
     */
    public abstract CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int maxBytes);


    @Override
    public final int read(ByteBuffer buffer)   {

        ensureOpen();

        // The request is capped by the buffer's free space; with 4096 bytes remaining, the
        // publisher is asked for at most 4096 bytes.
        CompletableFuture<Publisher<ByteBuffer>> fut = requestPublisher(buffer.remaining());

        if (fut == null) {
            return -1;
        }

        Publisher<ByteBuffer> publisher = fut.join();

        BlockingCollector collector = BlockingCollector.drain(publisher, buffer);

        // Returns the bytes copied, which can be 0 if the publisher completes without data; -1
        // comes only when no publisher is offered.
        return collector.awaitCount();
    }



    public final CompletableFuture<Void> transferTo(
            final WritableByteChannel writableByteChannel,
            int chunkSize,
            int poolSize)  {
        // The third argument is used as the prefetch depth, and the common ForkJoinPool runs reads
        // and writes.
        return transferTo(writableByteChannel, chunkSize, poolSize, ForkJoinPool.commonPool());
    }

    public final CompletableFuture<Void> transferTo(
            final WritableByteChannel writableByteChannel,
            int chunkSize,
            int prefetch,
            Executor executor) {

        // Completed once all chunks are written, or exceptionally on the first failure; it is
        // returned before any work starts.
        final CompletableFuture<Void> result = new CompletableFuture<>();

        // run in pool, so we never block caller
        CompletableFuture.runAsync(() -> {

                // Shared by the setup task and write callbacks on executor threads; being
                // unbounded, offer never blocks.
                final Queue<CompletableFuture<ByteBuffer>> queue = new LinkedBlockingQueue<>();

                // warm-up by feeding the queue
                for (int i = 0 ; i < prefetch; ++i)
                {
                    // Example: prefetch 4 with chunkSize 65536 requests up to four 64 KiB reads
                    // before the first write; with prefetch 0 nothing is queued and the transfer
                    // completes at once without writing.
                    if (! fillQueue(queue, chunkSize))
                    {
                        break;
                    }
                }

                // Synchronised because write callbacks on other threads add to and prune it.
                final List<CompletableFuture<ByteBuffer>> written = Collections.synchronizedList(new ArrayList<>());

                // auto-restocking consumer
                drainQueue(queue, chunkSize, written, writableByteChannel, result, executor);

            },
        executor).whenComplete((v, t) -> {

            // Catches failures of the setup itself, such as a read request that throws during
            // warm-up.
            if (t != null)
            {
                result.completeExceptionally(t);
            }
        });

        return result;
    }

    /**
     * Queues one more chunk read; returns false at end of stream.
     */
    private boolean fillQueue(
            final Queue<CompletableFuture<ByteBuffer>> queue,
            int chunkSize)
    {

        // demand 1 chunk
        CompletableFuture<ByteBuffer> fut =
                callUnchecked(() -> {
                    return readChunk(ByteBuffer.allocate(chunkSize));
                });


        // readChunk returns null once requestPublisher reports the end, which stops both warm-up
        // and restocking.
        if (fut == null)
        {
            return false;
        }

        queue.offer(fut);
        return true;
    }


    /**
     * Writes the next queued chunk and reschedules itself until the queue is empty.
     */
    private void drainQueue(
            final Queue<CompletableFuture<ByteBuffer>> queue,
            int chunkSize,
            final List<CompletableFuture<ByteBuffer>> written,
            final WritableByteChannel writableByteChannel,
            final CompletableFuture<Void> result,
            final Executor executor)
    {

        // Each step takes one chunk and queues one new read, so the queue keeps its depth until
        // the stream ends and only then shrinks to empty.
        CompletableFuture<ByteBuffer> chunk = queue.poll();

        if (chunk == null)
        {
            // queue drained, complete once all pending writes are done

            CompletableFuture.allOf(written.toArray(new CompletableFuture[0])).whenComplete((v, t) -> {
                if (t != null)
                {
                    result.completeExceptionally(t);
                }
                else
                {
                    result.complete(null);
                }
            });

            return;
        }

        // restock
        fillQueue(queue, chunkSize);


        // write next
        CompletableFuture<ByteBuffer> fut = chunk.thenApplyAsync((buffer) -> {

            // The chunk buffer is still in fill mode, so it is flipped first; write may take only
            // part of it, hence the loop. IOException is rethrown as CompletionException.
            callUnchecked(() -> {
                buffer.flip();
                while (buffer.hasRemaining())
                {
                    writableByteChannel.write(buffer);
                }
                return buffer;
            });

            return buffer;

        }, executor).whenComplete( (v, t) -> {


            // A failed read or write completes the result exceptionally and ends the chain; reads
            // still queued are left as they are.
            if (t != null)
            {
                result.completeExceptionally(t);
            }
            else
            {
                // reschedule
                try
                {
                    // The next chunk is written only after this one finishes, which keeps output
                    // in queue order.
                    drainQueue(queue, chunkSize, written, writableByteChannel, result, executor);
                }
                catch (Throwable ex)
                {
                    result.completeExceptionally(ex);
                }
            }
        });

        // Adding first and then pruning finished entries keeps the list down to the writes still
        // pending.
        written.add(fut);
        // remove done
        written.removeIf(CompletableFuture::isDone);

    }

    /**
     * Returns null at end of stream, otherwise a future for the buffer filled by one publisher.
     */
    private CompletableFuture<ByteBuffer> readChunk(ByteBuffer buffer) {

        CompletableFuture<Publisher<ByteBuffer>> fut = requestPublisher(buffer.remaining());

        if (fut == null) {
            return null;
        }

        return BufferCollector.collect(fut, buffer);
    }





    static private <R> R callUnchecked(Callable<R> callable)
    {
        try
        {
            return callable.call();
        }
        catch (Exception ex)
        {
            throw new CompletionException(ex);
        }
    }

    /**
     * Collects the published buffers into one buffer and completes a future with it.
     */
    static private class BufferCollector implements Subscriber<ByteBuffer>
    {

        /**
         * Receives every emitted buffer in turn and is handed on at completion, still in fill
         * mode.
         */
        final private ByteBuffer _buffer;
        final private AtomicReference<Subscription> _sub = new AtomicReference<>();
        final private CompletableFuture<ByteBuffer> result = new CompletableFuture<>();

        private BufferCollector(final ByteBuffer buffer)
        {
            _buffer = buffer;
        }

        static CompletableFuture<ByteBuffer> collect(CompletableFuture<Publisher<ByteBuffer>> publisher,
                                                     ByteBuffer buffer) {

            BufferCollector collector = new BufferCollector(buffer);

            // Cancelling the returned future also cancels the upstream subscription once one
            // exists.
            CompletableFuture<ByteBuffer> result = new CompletableFuture<ByteBuffer>()
            {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {

                    Subscription sub = collector._sub.get();
                    if (sub != null) {
                        sub.cancel();
                    }

                    return super.cancel(mayInterruptIfRunning);
                }
            };



            // Subscribing waits for the publisher future; its failure, or the collector's, is
            // passed on to the returned future.
            publisher.whenComplete((r, t) -> {

                if (t == null) {
                    r.subscribe(collector) ;

                    collector.result.whenComplete((buff, ex) -> {

                        if (ex == null) {
                            result.complete(buff);
                        }
                        else {
                            result.completeExceptionally(ex);
                        }
                    });
                }
                else {
                    result.completeExceptionally(t);
                }
            });

            return result;
        }

        public void onSubscribe(Subscription subscription)
        {
            Preconditions.checkNotNull(subscription);

            if (this._sub.compareAndSet(null, subscription))
            {
                subscription.request(Long.MAX_VALUE);
            }
            else
            {
                subscription.cancel();
            }
        }

        public void onNext(ByteBuffer data)
        {
            put(data);
        }

        public void onError(Throwable throwable)
        {
            Preconditions.checkNotNull(throwable);
            result.completeExceptionally(throwable);
        }

        public void onComplete()
        {
            result.complete(_buffer);
        }

        public void put(ByteBuffer buffer)
        {
            Preconditions.checkNotNull(buffer);
            _buffer.put(buffer);
        }
    }



}
