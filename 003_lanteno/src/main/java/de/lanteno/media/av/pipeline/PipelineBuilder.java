package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.ParallelFilter;
import de.lanteno.media.av.streams.Stream2;

/**
 * Convenience builder for constructing pipelines.
 *
 */
public class PipelineBuilder {

    private final AVPipelineImpl elements = new AVPipelineImpl();
    
	/**
	 * adds an element to the pipeline builder
	 * @param element element to add
	 * @return the added element
	 */
	public PipelineStreams addElement(PipelineStreams element) {
		elements.addElement((AVElement) element);
		return element;
	}

	/**
	 * Adds a source stage to the pipeline.
	 * @param filter the filter to use
	 * @return the added element
	 */
	public FilterElement addElement(Filter filter) {
		FilterElement element = FilterElement.create((track)->filter);
		elements.addElement(element);
		return element;
	}

	public FilterElement addSourceWithDepth(Filter filter, int depth) {
		ParallelFilter pf = new ParallelFilter(filter);
		pf.getMaxQueueSize().setValue(depth);
		pf.getMaxThreads().setValue(1);
		return addElement(pf);
	}

	/**
	 * Adds a new stage to the pipeline. A stage is defined by a filter.
	 * @param factory the filter to use
	 * @return the added element
	 */
	public <S extends Stream2> FilterElement addElement(FilterFactory<S> factory) {
		FilterElement element = FilterElement.create(factory);
		elements.addElement(element);
		return element;
	}

	/**
	 * Adds a filter to the pipeline wrapping it in a {@link ParallelFilter}.
	 */
	public <S extends Stream2> FilterElement addSourceOf(final FilterFactory<S> factory, int maxQueueSize, int maxThreads) {
		return addElement((Stream2 stream) -> {
			ParallelFilter fi = new ParallelFilter((FilterFactory) factory);
			fi.getMaxQueueSize().setValue(maxQueueSize);
			fi.getMaxThreads().setValue(maxThreads);
			return fi;
		});
	}
	
	/**
	 * Builds the pipeline from the elements that have been added to the builder.
	 * @return an {@link AVPipelineImpl} instance for the configured pipeline
	 */
	public AVPipelineImpl build() {
		Checks.checkNotEmpty(elements.getElements(), "pipeline must contain at least one element");
		Preconditions.checkState(elements.getElements().get(elements.getElements().size()-1) instanceof Sink, "last pipeline element must be a sink element");
		elements.apply(Visitors.configureVisitor(), TraversalOrder.FIRST_TO_LAST );
		elements.apply(Visitors.unusedRemover(), TraversalOrder.FIRST_TO_LAST);
		elements.apply(Visitors.prepareVisitor(), TraversalOrder.FIRST_TO_LAST );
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
