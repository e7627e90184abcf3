package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.stream.Track;

/**
 * Defines an <em>audio/video processing pipeline</em>.
 * The pipeline is defined by a list of {@link AVPipeline2} elements for
 * the processing chain.
 */
public interface AVPipeline extends Disposable {

    /** Lookup order for flattened pipeline elements */
    public enum Order2 {
        /** Order elements from first to last */
        FIRST_TO_LAST,
        /** Order elements from last to first */
        LAST_TO_FIRST;
    }

    /** Callback interface for iteration of (flattened) pipeline elements */
    @FunctionalInterface
    public interface Visitor {
        /**
         * Called for an {@link AVPipeline2} element that has been encountered.
         * 
         * @param elem is an {@link PipelineElement} element that has been
         *     encountered, or another specific {@link AVPipeline2} sub-type.
         */
        void visit(AVPipeline2 elem);
    }

    /**
     * Static method for initializing the framework - this should be called
     * before creating any instances of this interface.
     */
    static void initialize() {
        // All framework setup is delegated to DefaultAVPipeline, so this interface holds no state
        // of its own. PipelineElement.nextFrame depends on the pipeline's failure flag
        // (hasSelector) and its per-thread cancel flag. Call this once before creating any
        // pipeline or element, so that the default implementation is ready when elements attach.
        DefaultAVPipeline.initialize();
    }

    /**
     * Recursively iterates the pipeline elements and all leaf nodes.
     * 
     * @param con is the callback interface for recursive iteration
     * @param order defines the order of elements to process first, either
     *     first-to-last, or last-to-first.
     */
    void visitElements(Visitor con, Order2 order);
    
    /**
     * Returns an unmodifiable list of all {@link AVPipeline2} elements that have
     * been attached to the pipeline.
     * 
     * @return the list of elements, not including depending elements.
     */
    ImmutableList<? extends AVPipeline2> getElements();

    /**
     * Returns the previously attached element with type {@link ElementType2}.
     * 
     * @return the previously attached element with type {@link ElementType2}.
     *     If no such element exists, then <code>null</code> is returned.
     */
    <T extends ElementType2> T getFirstElement();

    /**
     * Returns the previously attached element with type {@link SinkElement}.
     * @return the previously attached element with type {@link SinkElement}.
     *     If no such element exists, then <code>null</code> is returned.
     */
    <T extends SinkElement> T getLastElement();

    /**
     * Attaches stream information for the {@link AVPipeline2} elements of
     * the pipeline.
     * 
     * @param streams are the streams to attach.
     */
    void attachStreams(Track... streams);

    /**
     * Checks whether a previously attached stream is equivalent to a
     * new stream candidate.
     * 
     * @param <S> is the stream type
     * @param stream is the stream to check
     * @param ref is the {@link PipelineElement} that created the
     *     stream
     * @return an equivalent stream that was formerly attached.
     */
    <S extends Track> S findMatchingStream(S stream, AVPipeline2 ref);
    
    /**
     * Enables the thread for pipeline termination.
     * 
     * @param thread is the thread to enable
     */
    void enableThread(Thread thread);
    
    /**
     * Checks a flag if access to this pipeline was disabled.
     * 
     * @return the disposed status.
     */
    boolean isDisposed();

    /**
     * Checks for error from pipeline.
     * 
     * @return the failure status.
     */
    boolean hasSelector();
}
