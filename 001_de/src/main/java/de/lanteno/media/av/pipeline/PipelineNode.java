/*
 * Describes a pipeline node: a disposable source with streams, a container descriptor and seeking,
 * plus static builders. create hands plain byte sources to the NodeFactory and turns a MediaConcat
 * into a tree of nodes, where each item becomes a leaf node or, if it nests another concat, a
 * subtree built the same way.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.base.Disposable;
import de.lanteno.content.ByteSource;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.av.pipeline.multi.MultiPipeline;
import de.lanteno.media.av.pipeline.multi.RoutingPipeline;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;

public interface PipelineNode extends Disposable, PipelineStreams, Source {
		
	MediaContainer getDescriptor();
	void seek(TimeValue target);
	/**
	 * Nodes that do not override this throw UnsupportedOperationException.
	 */
	default void setTimeBase(TimeValue frameRate, TimeValue timeBase, TimeValue firstTimeStamp) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	void queueFor(Stream2 stream);
	void removeStream2(Stream2 stream);
	boolean containsStream(Stream2 stream);

	public static PipelineNode create(NodeFactory factory, ByteSource byteSource) {
		
		if (byteSource instanceof MediaConcat) {
			return PipelineNode.createChain(factory, (MediaConcat) byteSource);
		}

		return factory.create(byteSource);
	}

	public static PipelineNode createChain(NodeFactory factory, MediaConcat concat) {
		
		List<PipelineNode> list = new ArrayList<>();
		for (MediaConcat item : concat) {
			MediaConcat nestedConcat = item.getNested();
			if (nestedConcat != null) {
				list.add(createChain(factory, nestedConcat));
			} else {
				ByteSource byteSource = item.getFile();
				list.add(factory.create(byteSource));
			}
		}

		// CONCAT items are joined into a RoutingPipeline and COMBINE items into a MultiPipeline
		// over the same list; any other link type ends in the exception below.
		switch (concat.getLinkType()) {
		case CONCAT:
			return RoutingPipeline.createFromPipelineList(list);
		case COMBINE:
			return MultiPipeline.of(list);
		}

		throw new IllegalArgumentException("Unsupported link type: " + concat.getLinkType());
	}
}
