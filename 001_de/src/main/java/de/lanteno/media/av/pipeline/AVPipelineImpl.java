/*
 * Holds an ordered, source-first list of AVElements together with the shared state the elements
 * consult while pulling buffers. That state is a per-thread input selection, per-thread one-shot
 * cancel flags, the map from streams to generated StreamIds, and the recorded element error. Every
 * add or remove replaces the list with a new immutable copy, so an ongoing iteration keeps a
 * consistent snapshot. Disposal is final, and many mutators throw IllegalStateException
 * afterwards.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.Disposable;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.av.streams.Stream2;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVPipelineImpl
    implements Disposable
{

    /** Called for each element of a walk over the pipeline. */
    @FunctionalInterface
    public interface Visitor
    {
        void visit(AVElement element);
    }

    private static Logger log = LoggerFactory.getLogger(AVPipelineImpl.class);

    /**
     * Thread-local, so each thread sees only the selection it set through addInputs.
     */
    private ThreadLocal<ImmutableList<Stream2>> attachedSelector = new ThreadLocal<ImmutableList<Stream2>>();
    private ImmutableList<AVElement> elements = ImmutableList.of();
    /**
     * Keyed by thread id. A true value makes the next getBuffer on that thread return a cancel
     * buffer.
     */
    private Map<Long, Boolean> threadFlow = new ConcurrentHashMap<Long, Boolean>();
    private AtomicLong streamIDs = new AtomicLong();
    private Map<Stream2, StreamId> streamMap = new HashMap<Stream2, StreamId>();
    private AtomicReference<PipelineElementException> error = new AtomicReference<PipelineElementException>();
    private volatile boolean disposed;

    private static boolean initialized;

    /**
     * Runs at most one initialization per class. An optional native initializer class is loaded by
     * name and its static initialize method is invoked. If the class is missing this is silently
     * ignored, and other failures are logged. The flag is set in every case, so a failed attempt
     * is not retried.
     */
    static synchronized void initializeNative()
    {
        if (initialized == true)
        {
            return;
        }

        try
        {
            ClassLoader cl = AVPipeline.class.getClassLoader();
            Class<?> initializerClass = cl.loadClass("de.lanteno.ffmpeg.pipeline.FFmpeg");
            Method initializeMethod = initializerClass.getMethod("initialize");
            initializeMethod.invoke(null);
        }
        catch (ClassNotFoundException e)
        {
            // no ffmpeg
        }
        catch (Exception e)
        {
            log.error("Failed to initialize", e);
        }

        initialized = true;
    }

    
    /**
     * The first element must be a Source and no later element may be one. The element is attached
     * before the new list is published, so a failed attach leaves the list unchanged.
     */
    public final void addElement(final AVElement element)
    {
        checkNotDisposed();

        if (elements.isEmpty() && !(element instanceof Source))
        {
            throw new IllegalArgumentException("first pipeline element must be a source element");
        }
        else if (!elements.isEmpty() && element instanceof Source)
        {
            throw new IllegalArgumentException("source element must be first element in a pipeline");
        }

        final List<AVElement> copy = new ArrayList<AVElement>(elements);
        copy.add(element);
        element.attach(this);

        this.elements = ImmutableList.copyOf(copy);
    }

    
    /**
     * Detaches the element even when it was not in the list, and returns whether it was removed.
     */
    public final boolean removeElement(AVElement element)
    {
        final List<AVElement> copy = new ArrayList<AVElement>(elements);
        final boolean remove = copy.remove(element);
        element.attach(null);

        this.elements = ImmutableList.copyOf(copy);
        return remove;
    }

    
    /**
     * Iterates the current immutable snapshot, so elements added during the walk are not visited.
     */
    public void apply(final Visitor visitor, final TraversalOrder order)
    {
        checkNotDisposed();
        Preconditions.checkNotNull(visitor);
        Preconditions.checkNotNull(order);

        switch (order)
        {
            case FIRST_TO_LAST:
                elements.forEach(visitor::visit);
                break;
            case LAST_TO_FIRST:
                elements.reverse().forEach(visitor::visit);
        }
    }

    
    public ImmutableList<AVElement> getElements()
    {
        return elements;
    }

    
    /**
     * An empty pipeline throws IndexOutOfBoundsException. The cast to T is unchecked.
     */
    public <T extends Source> T getSource()
    {
        return (T) getElements().get(0);
    }

    
    /**
     * Returns the last element. On an empty pipeline the index is -1 and get throws.
     */
    public <T extends Sink> T getSink()
    {
        return (T) elements.get(elements.size() - 1);
    }

    
    /**
     * Replaces this thread's selection. Passing no streams gives an empty list, which turns
     * selection off, and null entries are rejected by copyOf.
     */
    public void addInputs(Stream2... streams)
    {
        attachedSelector.set(ImmutableList.copyOf(streams));
    }

    
    /**
     * Returns the first stream of the provider whose id is related to the given stream's id, or
     * null. Unregistered streams make getStreamId throw.
     */
    public <S extends Stream2> S connect(final S stream, final PipelineStreams provider)
    {
        final Predicate<StreamId> foo = StreamUtils.relatedPredicate(getStreamId(stream));
        for (Stream2 cand : provider.getStreams())
        {
            if (foo.apply(getStreamId(cand)))
            {
                return (S) cand;
            }
        }

        return null;
    }

    
    /**
     * Arms a one-shot cancel: the next getBuffer on that thread returns a cancel buffer and clears
     * the flag.
     */
    public final void runInThread(final Thread thread)
    {
        checkNotDisposed();
        setThreadFlow(thread, true);
    }

    final void setThreadFlow(final Thread thread, boolean mode)
    {
        checkNotDisposed();
        threadFlow.put(thread.getId(), mode);
    }

    /**
     * A thread that was never registered counts as false.
     */
    final boolean isThreadFlow(final Thread thread)
    {
        final Boolean val = threadFlow.get(thread.getId());
        return val == null ? false : val;
    }

    final ImmutableList<Stream2> getSelection()
    {
        ImmutableList<Stream2> list = attachedSelector.get();

        if (list == null)
        {
            return ImmutableList.of();
        }

        return list;
    }

    /**
     * Keeps the element's streams whose operation in its stream graph is not IGNORE, then narrows
     * them by this thread's selection using related ids. Unlike getDescriptor, candidates are not
     * mapped through process. The element must be an AVElement for the cast.
     */
    final List<Stream2> getStreams(PipelineStreams element)
    {
        final ImmutableList<Stream2> selection = getSelection();
        final ImmutableList<Stream2> streams = element.filterStreams(stream -> ((AVElement) element).getStreamView().getOperation(stream) != StreamAction.IGNORE);

        if (!selection.isEmpty())
        {
            final List<Stream2> picks = new ArrayList<Stream2>();

            selection.forEach(s -> {
                final Predicate<StreamId> foo = StreamUtils.relatedPredicate(AVPipelineImpl.this.getStreamId(s));
                streams.forEach(candidate -> {
                    if (foo.apply(AVPipelineImpl.this.getStreamId(candidate)))
                    {
                        picks.add(candidate);
                    }
                });
            });

            return picks;
        }

        return streams;
    }

    /**
     * A stream is usable in getBuffer, connect or selection only after putStreamId registered it.
     */
    StreamId getStreamId(final Stream2 stream)
    {
        StreamId fromMap = streamMap.get(stream);
        if (fromMap == null)
        {
            throw new IllegalArgumentException("No streamID for " + stream);
        }
        return fromMap;
    }

    /**
     * Returns the id previously mapped to the stream, or null.
     */
    final StreamId putStreamId(final Stream2 stream, final StreamId id)
    {
        checkNotDisposed();
        return streamMap.put(stream, id);
    }

    final StreamId removeStreamId(final Stream2 stream)
    {
        checkNotDisposed();
        return streamMap.remove(stream);
    }

    /**
     * The counter part makes each id unique within the pipeline, and the identity hash separates
     * pipelines; for example 12345:1 and then 12345:2 are hashed to ids of fixed length.
     */
    StreamId createStreamId(final ImmutableList<StreamId> others, final PipelineStreams process, final StreamAction action)
    {
        checkNotDisposed();

        // hex digest of pipeline identity and a running counter
        final int pipelineId = System.identityHashCode(this);
        final StringBuilder buffer = new StringBuilder();
        buffer.append(pipelineId);
        buffer.append(":");
        buffer.append(streamIDs.incrementAndGet());

        try
        {
            final String string = buffer.toString();
            MessageDigest md = MessageDigest.getInstance("sha1");
            byte[] digest = md.digest(string.getBytes("ascii"));
            BigInteger bi = new BigInteger(1, digest);
            // Two hex digits per byte: a 20-byte SHA-1 digest gives the pattern %040x, and
            // zero-padding keeps every id 40 characters long even when the digest begins with zero
            // bytes.
            String id = String.format("%0" + (digest.length << 1) + "x", bi);
            return new StreamId(id, others, process, action);
        }
        catch (Exception e)
        {
            // Checked exceptions from the digest lookup or the encoding are rethrown as an
            // unchecked Error.
            throw new Error("Failed creating streamID", e);
        }
    }

    
    /**
     * A second call throws. The start and dispose visitors run from last to first before the flag
     * is set, so pipeline methods they call still pass checkNotDisposed.
     */
    @Override
    public void dispose()
    {
        checkNotDisposed();
        apply(Visitors.startVisitor(), TraversalOrder.LAST_TO_FIRST);
        apply(Visitors.disposeVisitor(), TraversalOrder.LAST_TO_FIRST);

        disposed = true;
    }

    
    public boolean isRunning()
    {
        return !disposed;
    }

    /**
     * Each call replaces the stored error, and any non-null value makes isFinished true.
     */
    void setError(final PipelineElementException pee)
    {
        this.error.set(pee);
    }

    PipelineElementException getError()
    {
        return this.error.get();
    }

    
    /**
     * Reflects only a recorded error, independent of disposal.
     */
    public boolean isFinished()
    {
        return this.error.get() != null;
    }

    private void checkNotDisposed()
    {
        Preconditions.checkState(!disposed, "Pipeline has been disposed!");
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("AbstractAVPipeline{");
        result.append("attachedSelector=").append(attachedSelector);
        result.append(", streamIDs=").append(streamIDs);
        result.append(", streamMap=").append(streamMap);
        result.append(", disposed=").append(disposed);
        result.append(", elements=\n").append(Joiner.on(LineSeparators.lineSeparator()).join(elements));
        result.append('}');
        return result.toString();
    }
}
