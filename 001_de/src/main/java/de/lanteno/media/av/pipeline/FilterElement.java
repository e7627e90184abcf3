package de.lanteno.media.av.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter element applies the filters created by its {@link FilterFactory} to each filtered {@link Stream2}.
 * Every filter is driven by one of three protocols: standard, delay and insert.<br>
 * <li>standard filters process a buffer as soon as it is received, then they immediately return a buffer.<br>
 * <li>delay filters are driven by a {@link DelayFilter}.<br>
 * <li>insert filters pull their own buffers upstream and may produce buffers without any input. Buffers of
 * other streams are passed thru.
 */
public class FilterElement extends AVElement {
    private Logger logger = LoggerFactory.getLogger(getClass());
    protected Attribute2<FilterFactory> factory;
    private Map<Stream2, Protocol> protocols = new ConcurrentHashMap<>();
    private BufferQueue buffers = new BufferQueue(this);

    private FilterElement() {
        // Starts unset; create fills it before linkSelectors reads the factory value.
        factory = AttributeFactory.create("factory", null, false, FilterFactory.class, this);
    }

    public static <S extends Stream2> FilterElement create(FilterFactory<S> filterFactory) {
        FilterElement element = new FilterElement();
        element.getFactory().setValue(filterFactory);
        return element;
    }

    public final Attribute2<FilterFactory> getFactory() {
        return factory;
    }

    /**
     * Gives access to the filter that is currently being applied on the calling thread.
     * @return current filter being run or null (if run from the outside or independent thread)
     */
    public static final Filter getCurrentFilter() {
        return Protocol.getCurrentFilter();
    }

    @Override
    protected void linkSelectors() {

        for (Stream2 incoming: filteredStreams()) {
            // Each filtered stream gets its own filter instance.
            Filter filter = factory.getValue().createFilter(incoming);

            StreamGraph graph = getStreamView();
            // Ask the filter how it handles the incoming stream.
            StageResult result = filter.configure(incoming);
            Stream2 outgoing = result.getStream();
            if (outgoing == null) {
                // Filter keeps the incoming stream
                outgoing = incoming;
            }
            // Either map the incoming stream to the outgoing one, or ignore it.
            FrameFilter.Action action = result.getAction();
            if (action == FrameFilter.Action.APPLY) {
                graph.applyStream(incoming, outgoing);
            }
            else if (action == FrameFilter.Action.IGNORE) {
                graph.addIgnoredStream(incoming);
            }
            else {
                throw new IllegalArgumentException("Unknown stream operation: "+action);
            }

            // At this point the filter instance should be good to go.
            Protocol protocol = Protocol.create(filter, incoming, result);
            // Keyed by outgoing stream, which is the incoming stream itself when the filter keeps
            // it.
            protocols.put(outgoing, protocol);
        }
    }

    /**
     * Queued buffers come first, so a buffer pushed back as pending is handled by its own stream's
     * protocol before any new input is pulled upstream.
     */
    private Protocol findProtocol() {

        MediaBuffer nextBuffer = buffers.peek();
        if (nextBuffer != null) {
            Stream2 outgoingRaw = nextBuffer.getMetadata(Stream2.class);
            // Buffers carry their incoming stream but protocols are keyed by outgoing stream, so
            // map through the stream view before the lookup.
            Stream2 outgoing = getStreamView().getOutputStream(outgoingRaw);
            Protocol fp = protocols.get(outgoing);
            // No protocol for this stream: returning null makes produce pass the queued buffer
            // through unfiltered.
            if (fp == null) {
                return fp;
            }
            else if (fp.isFinished()) {
                // The stream already ended, so only an EOS may still arrive for it; EndingProtocol
                // checks that and forwards other streams.
                return new EndingProtocol(fp);
            }
            return fp;
        }

        // Here we pull the next filter.
        StreamCycler<Stream2> sc = getScratch();
        // The scan order comes from the cycler after advancing it by one stream, so repeated pulls
        // do not always favour the same output.
        sc.setStreams(getOutputStreams()).nextStream();

        Protocol finished = null;
        for (Stream2 stream: sc.getRotatedStreams()) {
            Protocol fp = protocols.get(stream);
            if (fp == null) {
                continue;
            }

            // Remember the first finished protocol in scan order, but keep looking; any unfinished
            // protocol wins.
            if (finished == null && fp.isFinished()) {
                finished = fp;
            }

            if (! fp.isFinished()) {
                return fp;
            }
        }

        // Null only when no output stream has a protocol; if all are finished, the first one found
        // handles the remaining input.
        return finished == null ? null : new EndingProtocol(finished);
    }

    @Override
    protected MediaBuffer produce() {
        // Loop until a protocol hands a buffer downstream; pending buffers are queued and routed
        // again on the next pass.
        while (true) {
            Protocol fp = findProtocol();
            if (fp == null) {
                return buffers.pullBuffer();
            }

            // Pending results carry buffers of other streams, which are queued rather than
            // dropped.
            ProtocolResult result = fp.process(buffers);
            if (!result.done && result.buffer != null) {
                buffers.push(result.buffer);
            }
            else if (result.done) {
                return result.buffer;
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        buffers.releaseAll();
        // Each protocol clears its end flags and resets its filter.
        protocols.values().forEach(Protocol::reset);
    }

    @Override
    public void dispose() {
        super.dispose();
        buffers.releaseAll();
        protocols.values().forEach(Protocol::dispose);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FilterElement -> ");
        sb.append("[");
        // ConcurrentHashMap iteration order is unspecified, so the filter order shown can vary.
        sb.append(protocols.values().stream().map(fp->fp.getFilter().toString()).collect(Collectors.joining(":")));
        sb.append("]");
        return sb.toString();
    }
}
