/*
 * Defines a media node that exposes metadata, seeking and its input streams, and builds node
 * trees. A graph source is turned recursively into concat or combine nodes, while any other source
 * goes straight to the factory.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.base.LifecycleService;
import de.lanteno.media.av.graph.MediaGraph;
import de.lanteno.media.av.pipeline.composite.CombineNode;
import de.lanteno.media.av.pipeline.composite.ConcatNode;
import de.lanteno.media.av.stream.MediaMetadata;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.resource.ByteSource;

import java.util.ArrayList;
import java.util.List;

public interface PipelineNode extends LifecycleService, MediaNode {

	MediaMetadata getMetadata();

	void seek(MediaValue target);
	
	/**
	 * Nodes that do not override this reject time ranges with UnsupportedOperationException.
	 */
	default void setTimeRange(MediaValue start, MediaValue end, MediaValue editRate) {
		throw new UnsupportedOperationException("Not implemented");
	}

	void addInput(MediaStream s);
	
	void removeInput(MediaStream s);
	
	boolean hasInput(MediaStream s);

	static PipelineNode create(NodeFactory factory, ByteSource graphOrUri) {
		if (graphOrUri instanceof MediaGraph)
			return createFromGraph(factory, (MediaGraph)graphOrUri);
		return factory.create(graphOrUri);
	}

	static PipelineNode createFromGraph(NodeFactory factory, MediaGraph graph) {
		List<PipelineNode> children = new ArrayList<>();
		for (MediaGraph child : graph) {
			// A child with a sub-graph becomes a nested composite node. A leaf child's path is
			// resolved against its source's base before the factory opens it. The link type then
			// picks the composite.
			MediaGraph subGraph = child.getSubGraph();
			if (subGraph != null) {
				children.add(createFromGraph(factory, subGraph));
			} else {
				children.add(factory.create(child.getSource().getBase().resolve(child.getPath())));
			}
		}
		switch (graph.getLinkType()) {
		case CONCAT:
			return ConcatNode.of(children);
		case COMBINE:
			return CombineNode.of(children);
		}
		throw new IllegalArgumentException("Unsupported link type: " + graph.getLinkType());
	}
}
