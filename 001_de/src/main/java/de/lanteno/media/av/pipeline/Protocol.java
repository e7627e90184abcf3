/*
 * Base for the per-stream drivers of a filter element: create picks the subclass from the delivery
 * mode of the filter's configure result and binds the filter, the input stream and that result.
 * Subclasses pass buffers through applyFilter, use matches to tell their input from other streams,
 * and use getEffectiveStream to label what they emit. reset and dispose are forwarded to the
 * filter.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.BufferHistory;
import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.Stream2;

abstract class Protocol implements Disposable, Resettable {
    private Filter filter;
    private StageResult result;
    private Stream2 stream;

    static Protocol create(Filter filter, Stream2 stream, StageResult result) {
        Preconditions.checkArgument(filter != null);
        Preconditions.checkArgument(stream != null);
        Preconditions.checkArgument(result != null);

        Protocol fp;
        FrameFilter.Delivery mode = result.getMode();
        if (mode == FrameFilter.Delivery.STANDARD) {
            fp = new StandardProtocol();
        }
        else if (mode == FrameFilter.Delivery.DELAY) {
            fp = new DelayFilter();
        }
        else if (mode == FrameFilter.Delivery.INSERT) {
            // INSERT is accepted only together with the APPLY action; any other action throws.
            if (result.getAction() != FrameFilter.Action.APPLY) {
                throw new IllegalArgumentException("An insert filter must modify its input stream");
            }
            fp = new InsertProtocol();
        }
        else {
            throw new IllegalArgumentException("Unknown protocol: "+mode);
        }
        fp.filter = filter;
        fp.stream = stream;
        fp.result = result;
        return fp;
    }

    private static final ThreadLocal<Filter> currentFilter = new ThreadLocal<>();

    static final Filter getCurrentFilter() {
        return currentFilter.get();
    }

    protected Filter getFilter() {
        return filter;
    }

    protected MediaBuffer applyFilter(MediaBuffer buffer) {
        // Set before and cleared in finally, so getCurrentFilter returns this filter only while
        // process runs on this thread, and null afterwards, even if the filter throws.
        currentFilter.set(filter);
        try {
            if (buffer != null) {
                BufferHistory bh = buffer.getHistory();
                if (bh != null) {
                    bh.addEvent("APPLY_FILTER");
                }
            }
            return filter.process(buffer);
        }
        finally {
            currentFilter.set(null);
        }
    }

    abstract boolean isFinished();

    protected Stream2 getStream() {
        return stream;
    }

    protected Stream2 getEffectiveStream() {
        Stream2 outgoing = result.getStream();
        // Example: a configure result with no stream means the filter keeps its input, so the
        // input stream itself is returned.
        return outgoing != null ? outgoing : stream;
    }

    protected boolean matches(Stream2 s) {
        // Identity comparison: an equal but distinct stream object does not match.
        return s == stream;
    }

    protected StageResult getResult() {
        return result;
    }

    abstract ProtocolResult process(BufferSource source);

    @Override
    public void reset() {
        filter.reset();
    }

    @Override
    public void dispose() {
        filter.dispose();
    }
}
