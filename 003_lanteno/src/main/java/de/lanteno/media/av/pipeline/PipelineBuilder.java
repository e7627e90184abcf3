package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.ParallelFilter;
import de.lanteno.media.av.stream.Track;

/**
 * Convenience builder for constructing pipelines.
 *
 */
public class PipelineBuilder {

    private final DefaultAVPipeline elements = new DefaultAVPipeline();
    
	/**
	 * adds an element to the pipeline builder
	 * @param element element to add
	 * @return this builder
	 */
	public PipelineBuilder add(AVPipeline2 element) {
		elements.addElement((PipelineElement) element);
		return this;
	}

	/**
	 * Adds a source stage to the pipeline.
	 * @param filter the filter to use
	 * @return the added element
	 */
	public FilterElement addSource(FrameFilter filter) {
		FilterElement element = FilterElement.create((track)->filter);
		elements.addElement(element);
		return element;
	}

	public FilterElement addSourceWithDepth(FrameFilter filter, int depth) {
		ParallelFilter pf = new ParallelFilter(filter);
		pf.getMaxQueueSize().setValue(depth);
		pf.getMaxThreads().setValue(1);
		return addSource(pf);
	}

	/**
	 * Adds a new stage to the pipeline. A stage is defined by a filter.
	 * @param factory the filter to use
	 * @return the added element
	 */
	public <S extends Track> FilterElement addStage(FilterFactory<S> factory) {
		FilterElement element = FilterElement.create(factory);
		elements.addElement(element);
		return element;
	}

	/**
	 * Adds a filter to the pipeline wrapping it in a {@link ParallelFilter}.
	 */
	public <S extends Track> FilterElement addStageWithParams(final FilterFactory<S> factory, int maxQueueSize, int maxThreads) {
		return addStage((Track stream) -> {
			ParallelFilter fi = new ParallelFilter((FilterFactory) factory);
			fi.getMaxQueueSize().setValue(maxQueueSize);
			fi.getMaxThreads().setValue(maxThreads);
			return fi;
		});
	}
	
	/**
	 * Builds the pipeline from the elements that have been added to the builder.
	 * @return an {@link AVPipeline} instance for the configured pipeline
	 */
	public AVPipeline build() {
		Checks.checkNotEmpty(elements.getElements(), "pipeline must contain at least one element");
		Preconditions.checkState(elements.getElements().get(elements.getElements().size()-1) instanceof SinkElement, "last pipeline element must be a sink element");
		elements.visitElements(PipelineVisitors.createConfigureVisitor(), AVPipeline.Order2.FIRST_TO_LAST );
		elements.visitElements(PipelineVisitors.createUnusedRemover(), AVPipeline.Order2.FIRST_TO_LAST);
		elements.visitElements(PipelineVisitors.createPrepareVisitor(), AVPipeline.Order2.FIRST_TO_LAST );
		return elements;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AVPipelineBuilder").append('{');
		builder.append("pipeline=").append(elements);
		builder.append('}');
		return builder.toString();
	}
	
}
