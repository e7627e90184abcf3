/*
 * Applies one FrameFilter per track inside the pipeline. prepare() asks the factory for a filter
 * per filtered input track, lets the filter decide whether to apply or ignore the track, registers
 * that with the stream configurator and stores a FilterElement2 keyed by the output track.
 * produce() repeatedly picks the next filter and lets it pull from a shared BufferQueue. That
 * queue serves buffers set aside earlier before it pulls new frames from upstream. A buffer that a
 * filter hands back unforwarded is queued for another filter, and filters that already ended are
 * wrapped in StreamTerminator so their stream closes with a single EOS.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.BufferSource;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterElement extends PipelineElement {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the FilterFactory; create() stores it here and prepare() reads it.
     */
    protected Attribute2<FilterFactory> factory;

    /**
     * Keyed by output track, so a buffer's input track must be mapped through
     * getStreamView().getOutputStream before lookup.
     */
    private Map<Track, FilterElement2> filters;
    private BufferQueue buffers;

    /**
     * Private; instances only come from create(), which also sets the factory.
     */
    private FilterElement() {
        filters = new ConcurrentHashMap<Track, FilterElement2>();
        buffers = new BufferQueue();
        factory = Attributes2.create("factory", null, false, FilterFactory.class, this);
    }

    public static <S extends Track> FilterElement create(FilterFactory<S> factory) {
        FilterElement instance = new FilterElement();
        instance.getOutputConfig().setValue(factory);
        return instance;
    }

    public final Attribute2<FilterFactory> getOutputConfig() {
        return factory;
    }

    /**
     * Returns whatever FilterElement2.getCurrentElement() holds for the caller's context.
     */
    public static final FrameFilter defaultFilter() {
        return FilterElement2.getCurrentElement();
    }

    @Override
    protected void prepare() {

        for (Track inputView : getFilteredStreams()) {

            FrameFilter filter = factory.getValue().createFilter(inputView);
            StreamConfigurator configurator = getStreamView();

            FrameFilter.Decision decision = filter.configure(inputView);
            Track outputView = decision.getStream();
            // A decision without a stream keeps the input track as the output track.
            if (outputView == null) {
                outputView = inputView;
            }

            FrameFilter.Action2 op = decision.getAction();
            // Only APPLY and IGNORE are accepted; an ignored stream still gets its FilterElement2
            // stored under its output track.
            if (op == FrameFilter.Action2.APPLY) {
                configurator.applyStream(inputView, outputView);
            } else if (op == FrameFilter.Action2.IGNORE) {
                configurator.ignoreStream(inputView);
            } else
                throw new IllegalArgumentException("Unknown stream operation: " + op);

            FilterElement2 filterElement = FilterElement2.create(filter, inputView, decision);
            filters.put(outputView, filterElement);
        }
    }

    private class BufferQueue implements BufferSource {

        /**
         * Gives the queue access to the element's upstream for refills.
         */
        final FilterElement owner = FilterElement.this;

        private Queue<MediaBuffer> queue = new ConcurrentLinkedQueue<MediaBuffer>();

        void enqueue(MediaBuffer buffer) {
            queue.add(buffer);
        }

        MediaBuffer peek() {
            return queue.peek();
        }

        /**
         * Queued buffers are served first, so buffers set aside by one filter are replayed before
         * new frames are fetched from upstream.
         */
        @Override
        public MediaBuffer pullBuffer() {
            MediaBuffer poll = queue.poll();
            if (poll != null)
                return poll;
            else
                return owner.findUpstream().produceFrame();
        }

        /**
         * Releases every buffer still waiting, then empties the queue; reset and dispose both call
         * it.
         */
        public void releaseAll() {
            queue.forEach(MediaBuffer::release);
            queue.clear();
        }
    }

    /**
     * Stands in for a filter that already reached EOS; the constructor rejects any other filter.
     */
    private static class StreamTerminator extends FilterElement2 {

        private FilterElement2 wrapped;

        StreamTerminator(FilterElement2 wrapped) {
            Preconditions.checkArgument(wrapped.hasReachedEos());
            this.wrapped = wrapped;
        }

        @Override
        FilterResult processFlow(BufferSource source) {
            // A CANCEL passes straight through. For the wrapped filter's input track only EOS is
            // allowed, and it is replaced by an EOS for the wrapped output track. A buffer of any
            // other track is stopped so produce queues it again.
            MediaBuffer peek = source.pullBuffer();
            FlowControl message = peek.getAttachment(FlowControl.class);

            if (message == FlowControl.CANCEL) {
                return FilterResult.ofPass(peek);
            }

            if (wrapped.matchesInput(peek.getAttachment(Track.class))) {
                if (message != FlowControl.EOS) {
                    throw new IllegalArgumentException("Stream should have ended.");
                } else {
                    return FilterResult.ofPass(FlowControl
                            .createEos(wrapped.getOutputStream()));
                }
            } else {
                return FilterResult.ofStop(peek);
            }
        }

        @Override
        boolean hasReachedEos() {
            return true;
        }

    }

    /**
     * Chooses the filter for the next step. When a buffer is queued, its track decides. Otherwise
     * the output streams are rotated and the first filter that has not ended wins, with the first
     * ended one kept as a fallback. For example, with A ended and B active the result is B; with
     * both ended it is a terminator for whichever came first in the rotation. Null means no filter
     * applies.
     */
    private FilterElement2 nextFilter() {

        FilterElement2 nextFilter = null;
        // Starts as null, since nextFilter is still null here.
        FilterElement2 endedFilter = nextFilter;

        MediaBuffer peek = buffers.peek();
        if (peek != null) {

            Track stream = peek.getAttachment(Track.class);
            stream = getStreamView().getOutputStream(stream);
            nextFilter = filters.get(stream);

            if (nextFilter != null) {
                // An ended filter is never given data again; its terminator only lets the EOS
                // through.
                if (nextFilter.hasReachedEos()) {
                    return new StreamTerminator(nextFilter);
                } else {
                    return nextFilter;
                }
            }

        } else {

            // The cycler is per-thread state, and next() shifts the starting stream on every call
            // so streams take turns.
            StreamCycler loop = getLocalState();
            loop.setStreams(getOutputStreams()).next();

            for (Track stream : loop.rotatedStreams()) {
                nextFilter = filters.get(stream);

                if (nextFilter == null) {
                    continue;
                }
                if (endedFilter == null && nextFilter.hasReachedEos()) {
                    endedFilter = nextFilter;
                }
                if (!nextFilter.hasReachedEos()) {
                    return nextFilter;
                } else {
                    continue;
                }
            }
        }

        nextFilter = endedFilter;
        if (nextFilter == null) {
            // Returned when a queued buffer belongs to no filter, or when no output stream has
            // one.
            return null;
        } else {
            return new StreamTerminator(nextFilter);
        }
    }

    @Override
    protected MediaBuffer produce() {
        // Loops until it has a buffer to hand downstream.
        FilterElement2 currentFilter;
        do {
            FilterElement2.FilterResult result;
            currentFilter = nextFilter();

            if (currentFilter == null) {
                // return next peeked buffer only if there is no available filter
                return buffers.pullBuffer();
            }

            result = currentFilter.processFlow(buffers);
            // A stopped buffer goes back to the queue so the filter of its own track picks it up
            // on a later turn.
            if (!result.forward && result.buffer != null) {
                buffers.enqueue(result.buffer);
            }

            if (result.forward) {
                return result.buffer;
            }

        } while (true);
    }

    @Override
    public void reset() {
        // Releases queued buffers and resets every filter's end-of-stream state.
        super.reset();
        buffers.releaseAll();
        filters.values().forEach(FilterElement2::reset);
    }

    @Override
    public void dispose() {
        super.dispose();
        buffers.releaseAll();
        filters.values().forEach(FilterElement2::dispose);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FilterElement -> ");
        builder.append("[" + filters.values().stream().map(f -> f.getElement().toString())
                .collect(Collectors.joining(":")) + "]");
        return builder.toString();
    }
}
