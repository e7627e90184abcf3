/*
 * Base of every pipeline element. It is an attribute set that pulls media buffers on demand,
 * checks them against a contract, tags them with stream ids and keeps per-stream queues for
 * subclasses. Elements sit in an AVPipelineImpl. Each one finds its upstream neighbour by position
 * and calls that neighbour's getBuffer, which delegates to the subclass produce. Composite
 * elements also hold children, whose parent link lets a stream be mapped through process and then
 * filtered by the outermost ancestor's selector. attach must run before stream queries or
 * getBuffer, because it sets the pipeline and builds the stream graph that those methods read.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanteno.attribute.AbstractAttributeSet;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.Disposable;
import de.lanteno.base.Pair;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AVElement
    extends AbstractAttributeSet
    implements Disposable, PipelineStreams
{

    private Logger logger = LoggerFactory.getLogger(AVElement.class);

    private AVPipelineImpl pipeline;
    private boolean disposed;
    private Attribute2<Predicate<? super Stream2>> streamSelector;
    private StreamGraph streamView;
    /**
     * Each element has two per-thread cyclers. scratch is handed to subclasses through getScratch
     * and sortScratch is used only by pollBuffer, so neither disturbs the other's rotation state.
     */
    private ThreadLocal<StreamCycler<Stream2>> scratch = newScratch();
    private ThreadLocal<StreamCycler<Stream2>> sortScratch = newScratch();

    /**
     * Holds the element whose getBuffer is running on this thread. getBuffer saves the previous
     * value and restores it, so after a nested pull down the chain the outer element is current
     * again.
     */
    private static final ThreadLocal<AVElement> currentElement = new ThreadLocal<AVElement>();

    /**
     * One queue per stream, matched by equals and created on the first offer for that stream. The
     * copy-on-write list lets dispose, reset and pollBuffer iterate a stable snapshot while queues
     * are being added.
     */
    private List<Pair<Stream2, BlockingQueue<MediaBuffer>>> queues = new CopyOnWriteArrayList<>();

    /**
     * Set by the enclosing composite's constructor and stays null for top-level elements.
     */
    AVElement parent;
    private List<? extends PipelineStreams> children;

    
    protected AVElement()
    {
        this(null);
    }

    
    /**
     * Every provider must be an AVElement, otherwise IllegalArgumentException. Each child gets a
     * back-link to this element, and the selector defaults to accepting every stream.
     */
    protected AVElement(final List<? extends PipelineStreams> streamProviders)
    {
        this.children = streamProviders;
        if (this.children != null)
        {
            this.children.forEach(providerView -> {
                Preconditions.checkArgument(providerView instanceof AVElement, "Unsupported element type: " + providerView);
                ((AVElement) providerView).parent = this;
            });
        }
        this.streamSelector = AttributeFactory.create("streamSelector", Predicates.alwaysTrue(), false, Predicate.class, this);
    }

    
    protected Stream2 process(final Stream2 stream)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Applies process from before up through each ancestor, innermost first. For a child whose
     * parent is B inside A, stream s becomes A.process(B.process(s)). With before null the stream
     * comes back unchanged, and any element on the path that does not override process throws
     * UnsupportedOperationException.
     */
    private static Stream2 process(AVElement before, Stream2 stream)
    {
        Stream2 result = stream;

        for (AVElement current = before; current != null; current = current.parent)
        {
            result = current.process(result);
        }

        return result;
    }

    public static AVElement current()
    {
        return currentElement.get();
    }

    /**
     * Detaching with null keeps the previous stream graph, because a new graph is built only for a
     * non-null pipeline. The same pipeline is passed to every child recursively.
     */
    final void attach(AVPipelineImpl pipeline)
    {
        checkNotDisposed();

        this.pipeline = pipeline;

        if (pipeline != null)
        {
            this.streamView = new StreamGraph(this);
        }

        if (this.children != null)
        {
            this.children.stream()
                .filter(view -> view instanceof AVElement)
                .map(view -> (AVElement) view)
                .forEach(element -> element.attach(pipeline));
        }
    }

    @Override
    public final AVPipelineImpl getPipeline()
    {
        return pipeline;
    }

    /**
     * Replaces each child's selector with one that defers to the outermost ancestor. The stream is
     * first mapped through process from the child's parent upward, then tested by that ancestor's
     * current filter. Later changes to the root filter therefore apply without relinking. Nested
     * composites are relinked recursively.
     */
    protected void linkSelectors()
    {
        if (children != null)
        {
            children.forEach(provider -> {
                provider.getFilters().setValue((Predicate<Stream2>) stream -> {
                    // walk up to the outermost parent, whose selector decides
                    AVElement ele = (AVElement) provider;
                    // The loop stops at the ancestor that has no parent. For a chain C to B to A
                    // it ends at A.
                    AVElement root = ele.parent;
                    while (root != null)
                    {
                        if (root.parent == null) { break; }
                        root = root.parent;
                    }

                    return root.getFilters().getValue().apply(process(((AVElement) provider).parent, stream));
                });

                if (provider instanceof AVElement)
                {
                    ((AVElement) provider).linkSelectors();
                }
            });
        }
    }

    protected final StreamGraph getStreamView()
    {
        return streamView;
    }

    /**
     * Returns the upstream element's streams, narrowed by this element's own selector rather than
     * the upstream one.
     */
    protected final ImmutableList<Stream2> filteredStreams()
    {
        final AVElement upstream = findUpstream();
        return upstream.filterStreams(getFilters().getValue());
    }

    
    @Override
    public final ImmutableList<Stream2> getStreams()
    {
        return filterStreams(Predicates.alwaysTrue());
    }

    
    /**
     * Returns a snapshot copy of the stream graph's out streams, so later graph changes do not
     * alter a list already returned.
     */
    @Override
    public final ImmutableList<Stream2> filterStreams(Predicate<? super Stream2> filter)
    {
        return ImmutableList.copyOf(Iterables.filter(streamView.getOutStreams(), filter));
    }

    
    /**
     * Returns the first match in stream-graph order, or null when nothing matches.
     */
    @Override
    public final Stream2 findStream(final Predicate<Stream2> filter)
    {
        final ImmutableList<Stream2> streams = filterStreams(filter);
        if (streams.isEmpty())
        {
            return null;
        }
        return streams.get(0);
    }

    /**
     * Starts children depth-first. An override that skips super leaves the children unstarted.
     */
    protected void start2()
    {
        if (this.children != null)
        {
            this.children.stream()
                .filter(view -> view instanceof AVElement)
                .map(view -> (AVElement) view)
                .forEach(AVElement::start2);
        }
    }

    /**
     * Stops children depth-first. An override that skips super leaves the children running.
     */
    protected void stop()
    {
        if (this.children != null)
        {
            this.children.stream()
                .filter(view -> view instanceof AVElement)
                .map(view -> (AVElement) view)
                .forEach(AVElement::stop);
        }
    }

    
    /**
     * Called only through getBuffer, with this element set as current. The result must satisfy the
     * checks getBuffer applies.
     */
    @MethodMarker
    protected abstract MediaBuffer produce();

    
    /**
     * Pulls one buffer from produce and enforces the contract: flow-control metadata is present,
     * EOS carries stream metadata, non-DATA buffers hold no data, every ByteBuffer is at position
     * zero, and the stream is one of getOutputStreams. The accepted buffer is rebuilt with the
     * stream's StreamId as propagated metadata. CANCEL buffers return before that tagging and
     * before the position and stream checks.
     */
    @Override
    @MethodMarker
    public final MediaBuffer getBuffer()
    {
        // Once any element has recorded an error, every element of the pipeline refuses further
        // pulls.
        if (pipeline.isFinished())
        {
            throw new PipelineElementException(this, Thread.currentThread());
        }

        // This is a one-shot cancel armed by runInThread. The flag is cleared here, so the next
        // call on this thread proceeds normally.
        if (pipeline.isThreadFlow(Thread.currentThread()))
        {
            pipeline.setThreadFlow(Thread.currentThread(), false);
            return FlowControl.cancel();
        }

        final AVElement previous = currentElement.get();
        currentElement.set(this);

        try
        {
            final MediaBuffer o = produce();

            final FlowControl flowControl = o.findMetadata(FlowControl.class);
            logger.trace("Next buffer is {}, flow control {}", o, flowControl);

            // This runs before the null test. A null flow control fails this comparison and is
            // rejected by the following check.
            if ((flowControl == FlowControl.EOS
                && (o.findMetadata(Stream2.class) == null)))
            {
                throw new IllegalArgumentException("EOS flow-control must have stream metadata");
            }

            if (flowControl == null)
            {
                throw new IllegalArgumentException("Buffer must have flow-control metadata");
            }

            if (flowControl != FlowControl.DATA && (o.getBuffers().length != 0))
            {
                throw new IllegalArgumentException("FlowControl buffer must not contain data. " + flowControl + ", " + o);
            }

            if (flowControl == FlowControl.CANCEL)
            {
                return o;
            }

            final ByteBuffer[] data = o.getBuffers();
            for (int i = 0; i < data.length; i++)
            {
                final ByteBuffer buffer = data[i];
                // Producers must hand over data readable from the start. A buffer already read up
                // to position 4 fails here.
                Preconditions.checkArgument(buffer.position() == 0, "Returned data[" + i + "] is not positioned at zero!");
            }

            final Stream2 stream = o.getMetadata(Stream2.class);
            final List<Stream2> streams = getOutputStreams();

            boolean found = false;
            for (final Stream2 stream2 : streams)
            {
                if (stream2.equals(stream))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                throw new PipelineException("Invalid output stream from " + this + ", stream was: " + stream + ", should have been one of " + streams);
            }

            // getStreamId throws IllegalArgumentException for a stream with no registered id, and
            // the catch below wraps that.
            final MediaBufferBuilder builder = MediaBufferBuilder.from(o);
            builder.setMetadata(StreamId.class, pipeline.getStreamId(stream), MetadataMode.PROPAGATE);
            return builder.build();
        }
        catch (Exception e)
        {
            // The contract failures thrown above land here as well. They are wrapped, recorded
            // with setError and rethrown, which makes isFinished true and stops all later pulls. A
            // PipelineElementException coming from upstream passes through unwrapped and is not
            // recorded again, so the error stays attributed to the element where it happened.
            if (pipeline.isFinished() &&
                e instanceof IllegalStateException &&
                e.getCause() instanceof PipelineElementException)
            {
                throw new PipelineElementException(this, Thread.currentThread());
            }

            if (e instanceof PipelineElementException)
            {
                throw (PipelineElementException) e;
            }
            
            PipelineElementException pee = new PipelineElementException(this, e);
            pipeline.setError(pee);
            throw pee;
        }
        finally
        {
            currentElement.set(previous);
        }
    }

    @Override
    public final Attribute2<Predicate<? super Stream2>> getFilters()
    {
        return streamSelector;
    }

    /**
     * Applies this element's own selector to the stream named in the buffer's metadata.
     */
    @Deprecated
    protected final boolean matchesSelector(final MediaBuffer buffer)
    {
        final Stream2 stream = buffer.getMetadata(Stream2.class);
        return streamSelector.getValue().apply(stream);
    }

    
    /**
     * With no selection on this thread this returns all streams; otherwise it returns the related
     * subset from getDescriptor. getBuffer rejects buffers on any stream outside this list.
     */
    public final List<Stream2> getOutputStreams()
    {
        final List<Stream2> descriptor = getDescriptor();

        if (descriptor.isEmpty())
        {
            return getStreams();
        }
        else
        {
            return descriptor;
        }
    }

    private final List<Stream2> getDescriptor()
    {
        // An empty selection is returned as it is, so getOutputStreams falls back to all streams.
        final List<Stream2> selection = pipeline.getSelection();

        if (selection.isEmpty())
        {
            return selection;
        }

        final List<Stream2> streams = getStreams();
        final List<Stream2> picks = new ArrayList<>();

        // For each selected stream, adds every candidate whose id is related to the selected id,
        // after the candidate is mapped through the parent chain. Order follows the selection, and
        // a candidate related to two selected streams is added twice.
        selection.forEach(s -> {
            final Predicate<StreamId> foo = StreamUtils.relatedPredicate(pipeline.getStreamId(s));
            streams.forEach(candidate -> {
                final Stream2 processed = process(parent, candidate);
                if (foo.apply(pipeline.getStreamId(processed)))
                {
                    picks.add(candidate);
                }
            });
        });

        return picks;
    }

    protected static final ThreadLocal<StreamCycler<Stream2>> newScratch()
    {
        return ThreadLocal.<StreamCycler<Stream2>>withInitial(StreamCycler::new);
    }

    protected final StreamCycler<Stream2> getScratch()
    {
        return scratch.get();
    }

    /**
     * Releases the buffers of every queue but keeps the queue entries. The flag makes later attach
     * calls fail.
     */
    @Override
    public void dispose()
    {
        for (Pair<Stream2, BlockingQueue<MediaBuffer>> queue : queues)
        {
            BufferReleaser.releaseAll(queue.second);
        }

        disposed = true;
    }

    
    protected final boolean isDisposed()
    {
        return disposed;
    }

    
    protected final void checkNotDisposed()
    {
        Preconditions.checkState(!isDisposed(), "AVElement '" + getClass().getName() + "' has been disposed");
    }

    
    /**
     * Releases all queued buffers and drops every queue. The element stays usable, and the next
     * offer creates a fresh queue.
     */
    @Override
    public void reset()
    {
        for (Pair<Stream2, BlockingQueue<MediaBuffer>> queue : queues)
        {
            BufferReleaser.releaseAll(queue.second);
        }

        queues.clear();
    }

    
    /**
     * Releases and empties the matching queue but keeps its entry, so later offers for that stream
     * reuse it.
     */
    @Override
    public void removeStream(final Stream2 stream)
    {
        for (final Pair<Stream2, BlockingQueue<MediaBuffer>> entry : queues)
        {
            if (entry.first.equals(stream))
            {
                BufferReleaser.releaseAll(entry.second);
                entry.second.clear();
            }
        }
    }

    /**
     * With a selection active on this thread, walks backward past elements whose selected streams
     * are empty. This can return null when no earlier element has any. Without a selection it
     * returns the direct predecessor. The cast is unchecked, so a wrong T fails with
     * ClassCastException at the caller.
     */
    public final <T extends AVElement> T findUpstream()
    {
        if (!pipeline.getSelection().isEmpty())
        {
            AVElement foo = previousElement();

            while (foo != null && pipeline.getStreams(foo).isEmpty())
            {
                foo = foo.previousElement();
            }

            return (T) foo;
        }

        return (T) previousElement();
    }

    private final AVElement previousElement()
    {
        final List<AVElement> elements = pipeline.getElements();
        int index = elements.indexOf(this);
        // An element that is not in the pipeline has index -1, which makes this throw
        // IndexOutOfBoundsException.
        Preconditions.checkElementIndex(index, elements.size());

        if (index <= 0)
        {
            return null;
        }

        return elements.get(index - 1);
    }

    /**
     * Returns null for the last element. The same membership check as previousElement applies.
     */
    protected final <T extends AVElement> T nextElement()
    {
        final List<AVElement> elements = pipeline.getElements();
        int index = elements.indexOf(this);
        Preconditions.checkElementIndex(index, elements.size());

        if (index + 1 >= elements.size())
        {
            return null;
        }

        return (T) elements.get(index + 1);
    }

    /**
     * Tests pipeline elements in order and casts each match to T without checking.
     */
    protected final <T extends PipelineStreams> List<T> findElements(Predicate<? super PipelineStreams> predicate)
    {
        List<T> matches = new ArrayList<>();
        for (PipelineStreams element : pipeline.getElements())
        {
            if (predicate.apply(element))
            {
                matches.add((T) element);
            }
        }

        return matches;
    }

    /**
     * Routes the buffer to the queue of its Stream2 metadata. The queues are unbounded
     * LinkedBlockingQueues, so offer succeeds.
     */
    protected final boolean offerBuffer(final MediaBuffer buffer)
    {
        BlockingQueue<MediaBuffer> queue = queueFor(buffer.getMetadata(Stream2.class));
        return queue.offer(buffer);
    }

    /**
     * Calls nextStream on this thread's cycler, then scans the rotated output streams in order. It
     * returns the head of the first non-empty queue whose stream equals the scanned one. It
     * returns null when those queues are all empty. Queues for streams no longer among the output
     * streams are not polled.
     */
    protected final MediaBuffer pollBuffer()
    {
        List<Stream2> streams = getOutputStreams();
        StreamCycler<Stream2> cycler = sortScratch.get();

        cycler.setStreams(streams).nextStream();

        for (Stream2 stream : cycler.getRotatedStreams())
        {
            for (Pair<Stream2, BlockingQueue<MediaBuffer>> queue : queues)
            {
                if (stream.equals(queue.first) && !queue.second.isEmpty())
                {
                    return queue.second.poll();
                }
            }
        }

        return null;
    }

    /**
     * Does a linear lookup by equals and creates and registers an empty queue when none exists.
     */
    private final BlockingQueue<MediaBuffer> queueFor(final Stream2 stream)
    {
        for (Pair<Stream2, BlockingQueue<MediaBuffer>> entry : queues)
        {
            if (stream.equals(entry.first))
            {
                return entry.second;
            }
        }

        final Pair<Stream2, BlockingQueue<MediaBuffer>> channelPair = Pair.of(stream, (BlockingQueue<MediaBuffer>) new LinkedBlockingQueue<MediaBuffer>());
        queues.add(channelPair);
        return channelPair.second;
    }
    
    
    /**
     * Anonymous subclasses have an empty simple name, so the inherited toString is used for them.
     */
    @Override
    public String toString()
    {
        return (this.getClass().isAnonymousClass())
            ? super.toString()
            : this.getClass().getSimpleName();
    }
}
