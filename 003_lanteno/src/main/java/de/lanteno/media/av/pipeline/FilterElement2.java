package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBuffer.Puller;
import de.lanteno.media.av.MediaBuffer.Tracer;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Delivery;
import de.lanteno.media.av.stream.Track;

/**
 * Basic implementation of a pipeline element holding actual filters
 *
 */
abstract class FilterElement2 implements Disposable, Resettable {

    static class FilterResult {
        final MediaBuffer buffer;
        final boolean forward;

        static FilterResult ofPass(MediaBuffer buffer) {
            return new FilterResult(buffer, true);
        }

        static FilterResult ofStop(MediaBuffer buffer) {
            return new FilterResult(buffer, false);
        }

        private FilterResult(MediaBuffer buffer, boolean forward) {
            this.buffer = buffer;
            this.forward = forward;
        }
    }

    /**
     * Creates a new instance of a filter element.
     * The returned implementation is specifically tailored to implement the specified
     * {@link Delivery protocol} semantics of the given filter.
     * @param filter to wrap in an element, must not be {@code null}
     * @param inputStream stream this filter shall process data for
     * @param descriptor describing the filters behavior in the pipeline
     * @return new element instance
     */
    static FilterElement2 create(FrameFilter filter, Track inputStream, Decision descriptor) {
        Preconditions.checkArgument(filter != null);
        Preconditions.checkArgument(inputStream != null);
        Preconditions.checkArgument(descriptor != null);
        FilterElement2 element;
        Delivery delivery = descriptor.getDelivery();
        if (delivery == Delivery.STANDARD) {
            element = new StandardFilterElement();
            //no apply checks as there are no special modification policies
        } else if (delivery == Delivery.DELAY) {
            element = new FilterStage();
        } else if (delivery == Delivery.INSERT) {
            if (descriptor.getAction() != Action.APPLY) {
                throw new IllegalArgumentException("An insert filter must modify its input stream");
            }
            element = new PassThroughStage();
        } else {
            throw new IllegalArgumentException("Unknown protocol: " + delivery);
        }
        element.element = filter;
        element.inputStream = inputStream;
        element.descriptor = descriptor;
        return element;
    }

    private static final ThreadLocal<FrameFilter> currentElement = new ThreadLocal<>();

    static final FrameFilter getCurrentElement() {
        return currentElement.get();
    }

    private FrameFilter element;
    private Track inputStream;
    protected Decision descriptor;

    protected FrameFilter getElement() {
        return element;
    }

    protected MediaBuffer process(MediaBuffer frame) {
        currentElement.set(element);
        try {
            if (frame != null) {
                Tracer tracer = frame.getTracer();
                if (tracer != null) {
                    tracer.record("APPLY_FILTER");
                }
            }
            return element.process2(frame);
        } finally {
            currentElement.set(null);
        }
    }


    abstract boolean hasReachedEos();


    protected Track getInputStream() {
        return inputStream;
    }

    protected Track getOutputStream() {
        Track out = descriptor.getStream();
        return out != null ? out : inputStream;
    }

    protected boolean matchesInput(Track track) {
        return track == inputStream;
    }

    protected Decision getDescriptor() {
        return descriptor;
    }

    /**
     * Reads buffers from the given puller and processes them according to
     * the elements configuration.
     * @param puller to read frames from
     * @return resulting frame to be forwarded to the {@link PipelineElement} managing this element
     */
    abstract FilterResult processFlow(Puller puller);

    @Override
    public void reset() {
        element.reset();
    }

    @Override
    public void dispose() {
        this.element.dispose();
    }
}
