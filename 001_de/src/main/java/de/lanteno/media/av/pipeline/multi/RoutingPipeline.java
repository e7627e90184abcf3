/*
 * Plays a list of pipeline nodes one after another as a single source, exposing one combined
 * output stream per stream index. StreamRouter2 builds the chain of links and routes; produce
 * reads buffers from the current link, rewrites stream and timestamps through the matching route,
 * and moves on to the next link once the current one has ended its streams. Seeks are only
 * recorded under the lock and applied by the next produce call, which resets the chain and seeks
 * the owning link.
 */
package de.lanteno.media.av.pipeline.multi;

import com.google.common.collect.Lists;

import de.lanteno.content.ByteSource;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.NodeFactory;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.StreamCycler;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Takes a list of {@link de.lanteno.media.av.pipeline.PipelineNode AVElements}
 * and combines them into a single, seamless input stream.
 * <p>
 * Currently assumes streams match and doesn't remap stream indexes for now
 * (i.e. splitting a stereo mp3 track into two subsequent mono tracks isn't
 * compatible).
 *
 */
public class RoutingPipeline extends AVElement implements PipelineNode {

	private MediaContainer outputInfo;
	private StreamRouter2 router;
	/**
	 * Guards currentNode, pendingSeek and pendingNode, which seek, reset and produce share.
	 */
	private Lock lock = new ReentrantLock();

	private PipelineLink currentNode;
	private TimeValue pendingSeek = null;
	private PipelineLink pendingNode = null;
	private ThreadLocal<StreamCycler<Stream2>> threadContext = newScratch();

	private RoutingPipeline(List<PipelineNode> nodes) {
		super(nodes);

		this.router = new StreamRouter2(nodes);
		// Reading starts at the first link; the descriptor copies the head's container data but
		// replaces its streams with the combined outputs and its duration with the summed total.
		this.currentNode = router.getHead();

		PipelineNode head = currentNode.pipeline;
		AVContainerBuilder bob = new AVContainerBuilder();
		bob.from(head.getDescriptor());
		bob.setStreams(router.getOutputs());
		bob.setDuration(router.getTotalPosition());
		this.outputInfo = bob.build();
	}

	public static PipelineNode createFromSpecs(NodeFactory f, ByteSource... specs) {
		return RoutingPipeline.createFromSpecList(f, Lists.newArrayList(specs));
	}

	public static PipelineNode createFromSpecList(NodeFactory f, Iterable<? extends ByteSource> specs) {
		List<PipelineNode> nodes = new ArrayList<>();
		// The factory creates one node per spec, kept in spec order, which becomes the playback
		// order.
		for (ByteSource s : specs) {
			nodes.add(f.create(s));
		}
		return new RoutingPipeline(nodes);
	}

	public static PipelineNode createFromPipelines(PipelineNode... nodes) {
		return new RoutingPipeline(Lists.newArrayList(nodes));
	}

	public static PipelineNode createFromPipelineList(Iterable<? extends PipelineNode> nodes) {
		return new RoutingPipeline(Lists.newArrayList(nodes));
	}

	@Override
	protected Stream2 process(Stream2 stream) {
		return router.resolveOutput(stream);
	}

	@Override
	protected void linkSelectors() {
		StreamGraph streams = getStreamView();
		// Only output streams accepted by the current filters are added to the stream view before
		// the superclass links selectors.
		outputInfo.getStreams().stream().filter((Stream2 stream) -> getFilters().getValue().apply(stream)).forEach(streams::addStream);
		super.linkSelectors();
	}

	@Override
	public MediaContainer getDescriptor() {
		return outputInfo;
	}

	@Override
	public void seek(TimeValue time) {
		lock.lock();
		try {
			Route target = null;
			StreamRouter2 router2 = router;
			// Video routes are preferred; audio routes are tried only when no video route starts
			// at or before the time, and the result is translated into that link's input time.
			target = router2.findRouteMatching(StreamPredicates.videoStreams(), time);
			if (target == null) {
				target = router2.findRouteMatching(StreamPredicates.audioType(), time);
			}
			pendingSeek = target.toInputTime(time);
			pendingNode = target.owner;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void queueFor(Stream2 stream) {
		// Each route feeding this output stream forwards the request to its own link's pipeline,
		// using that link's input stream.
		router.routesFor(stream).forEach((Route route) -> route.owner.pipeline.queueFor(route.stream));
	}

	@Override
	public void removeStream2(Stream2 stream) {
		router.routesFor(stream).forEach((Route route) -> route.owner.pipeline.removeStream2(route.stream));
	}

	@Override
	public boolean containsStream(Stream2 stream) {
		// Only the first route's link is asked, not every link feeding the stream.
		Route route = router.routeFor(stream);
		return route.owner.pipeline.containsStream(route.stream);
	}

	@Override
	protected MediaBuffer produce() {
		PipelineLink produceNode;
		PipelineLink node = previousElement();
		// Past the last link, the stream cycler picks which output stream receives the
		// end-of-stream buffer.
		if (node == null) {
			return FlowControl.eos(threadContext.get().setStreams(getOutputStreams()).nextStream());
		}
		lock.lock();
		try {
			// A link is seeked to zero and reset once, before its first read after creation or a
			// reset.
			if (node.dirty) {
				node.pipeline.seek(TimeValue.ZERO);
				node.pipeline.reset();
				node.dirty = false;
			}
			// A recorded seek resets every link, making them dirty and forgetting ended streams,
			// then switches to the target link and seeks it to the translated input time.
			if (pendingSeek != null) {
				// reset every node of the chain
				node.first.forEach(PipelineLink::reset);
				// send seek to new node
				node = pendingNode;
				produceNode = pendingNode;
				currentNode = produceNode;
				// Clearing dirty here keeps the next call from seeking the target back to zero.
				node.dirty = false;
				node.pipeline.seek(pendingSeek);
				pendingSeek = null;
				pendingNode = null;
			}
			produceNode = node;
		} finally {
			lock.unlock();
		}

		// The buffer is read outside the lock, so seeks recorded meanwhile wait for the next call.
		MediaBuffer buffer = produceNode.pipeline.getBuffer();
		FlowControl flow = buffer.getMetadata(FlowControl.class);
		if (FlowControl.CANCEL == flow) {
			return buffer;
		}
		Stream2 inStream = buffer.getMetadata(Stream2.class);
		TimeValue inPTS = buffer.getPts();

		// Relies on the buffer's stream being the input stream of some route.
		Route route = router.findRouteByStream(inStream);

		if (FlowControl.SKIP == flow) {
			TimeValue target = buffer.getMetadata(TimeValue.class);
			// A zero-tick skip target stays zero; any other target is shifted into output time.
			return FlowControl.skip(target.ticks == 0 ? TimeValue.ZERO : route.toOutputTime(target), route.outputStream);
		} else {
			MediaBufferBuilder builder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
			builder.setMetadata(Stream2.class, route.outputStream);
			builder.setPts(route.toOutputTime(inPTS));
			// Sample metadata is rebuilt with decode and presentation times shifted into output
			// time; ChunkIndex is copied unchanged.
			Sample p = buffer.findMetadata(Sample.class);
			PacketBuilder pb = null;
			if (p != null) {
				pb = new PacketBuilder();
				pb.from(p);
				pb.setDts(route.toOutputTime(p.getDecodeTime()));
				pb.setPts(route.toOutputTime(p.getPresentationTime()));
			}
			ChunkIndex chunkIndex = buffer.findMetadata(ChunkIndex.class);
			if (chunkIndex != null) {
				builder.setMetadata(ChunkIndex.class, chunkIndex);
			}
			if (pb != null) {
				builder.setMetadata(Sample.class, pb.build());
			}

			MediaBuffer result = builder.build();
			// An inner end-of-stream is not passed on: the stream is recorded as ended on this
			// link and produce runs again, which may move to the next link.
			if (FlowControl.isEos(result)) {
				produceNode.bufferStream(result.getMetadata(Stream2.class));
				return produce();
			} else if (FlowControl.isSkip(result) && result.getMetadata(TimeValue.class).ticks == 0) {
				return produce();
			} else {
				return result;
			}
		}
	}

	/**
	 * Starting at the current link, skips every link that has ended all output streams, or the
	 * stream the cycler picks next; returns null when the chain runs out.
	 */
	private PipelineLink previousElement() {
		List<Stream2> streams = getOutputStreams();
		lock.lock();
		PipelineLink p = currentNode;
		lock.unlock();
		while (p.hasBuffered() && (p.containsAllStreams(streams) || p.containsStream(getScratch()
				.setStreams(streams).nextStream()))) {
			p = p.getNext();
			// all buffered with streams, proceed to next if it exists
			if (p == null) {
				return null;
			}
		}
		return p;
	}

	@Override
	public void reset() {
		lock.lock();
		try {
			// Resets every link and its pipeline, then restarts playback from the head.
			currentNode.first.forEach(node -> {
				node.reset();
				node.pipeline.reset();
			});
			currentNode = router.getHead();
		} finally {
			lock.unlock();
		}
		super.reset();
	}

	@Override
	public void dispose() {
		lock.lock();
		try {
			// Disposes every link's pipeline, walking from the chain's first link.
			currentNode.first.forEach(node -> {
				node.pipeline.dispose();
			});
		} finally {
			lock.unlock();
		}
		super.dispose();
	}

}
