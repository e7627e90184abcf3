/*
 * Collects elements into an AVPipeline in insertion order and finalizes it in build. build checks
 * that the list is not empty and ends in a sink element, then runs three first-to-last traversals
 * that configure, remove unused elements and stop. The builder keeps its reference, so elements
 * added after build change the pipeline already returned.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.info.MediaTrack;

public class PipelineBuilder {

    private AVPipeline pipeline;

    public PipelineBuilder() {
        pipeline = new AVPipeline();
    }

    public PipelineBuilder addElement(StreamFilterHost element) {
        // The element must be an AbstractAVElement, otherwise the cast throws ClassCastException.
        pipeline.addElement((AbstractAVElement) element);
        return this;
    }

    public FilterElement addFilter(Filter filter) {
        // The factory ignores the track and returns the same filter, so one instance serves every
        // selected track of the element.
        FilterElement element = FilterElement.getQueue(f -> filter);
        pipeline.addElement(element);
        return element;
    }

    public <S extends MediaTrack> FilterElement addFactory(FilterFactory<S> filter) {
        FilterElement element = FilterElement.getQueue(filter);
        pipeline.addElement(element);
        return element;
    }

    public Pipeline build() {
        Checks.checkNotEmpty(pipeline.getElements(), "pipeline must contain at least one element");
        // The last element must be a NoPruneElement, which build treats as the sink.
        Preconditions.checkState(pipeline.getElements().get(pipeline.getElements().size() - 1) instanceof NoPruneElement,
                "last pipeline element must be a sink element");
        // Each of the three passes covers the whole element list before the next starts.
        pipeline.traverse(ElementVisitors.configureVisitor(), FlowOrder.FIRST_TO_LAST);
        pipeline.traverse(ElementVisitors.removeUnusedVisitor(), FlowOrder.FIRST_TO_LAST);
        pipeline.traverse(ElementVisitors.stopVisitor(), FlowOrder.FIRST_TO_LAST);
        return pipeline;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AVPipelineBuilder{");
        sb.append("pipeline=").append(pipeline);
        sb.append('}');
        return sb.toString();
    }
}
