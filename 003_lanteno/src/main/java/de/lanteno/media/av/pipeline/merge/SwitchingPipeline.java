/*
 * Plays several child pipelines one after another as a single pipeline, using StreamSequencer to
 * chain them as links. The sequencer also maps each child's tracks and timestamps onto the shared
 * output tracks. produce finds the first link whose streams have not all ended, pulls a frame from
 * its pipeline and rewrites track, PTS and packet DTS/PTS through the matching slot. An
 * end-of-stream from a child marks that track on its link and produce retries, which lets
 * getPrevious move on to the next link; past the last link, produce emits end-of-stream itself.
 * Seeks choose the target link and a child-local time in setPendingSeek and are applied under the
 * lock on the next produce call.
 */
package de.lanteno.media.av.pipeline.merge;

import de.lanteno.media.av.MetadataMode;
import com.google.common.collect.Lists;

import de.lanteno.content.InputSource2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.PipelineFactory;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.StreamCycler;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.merge.StreamSequencer.Link;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.builder.ContainerBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings(
{ "rawtypes", "unchecked" })
public class SwitchingPipeline extends PipelineElement implements Pipeline
{
	private MediaFile streamInfo;

	// Guards current, pendingSeek and nextChain, which seek calls and produce change from
	// different threads.
	private Lock lock = new ReentrantLock();

	// Link that playback starts from; getPrevious walks forward from it.
	private StreamSequencer.Link current;

	private StreamSequencer sequencer;

	// Seek time already converted into the target child's own timeline; null means no seek is
	// queued.
	private RationalTime pendingSeek = null;

	private StreamSequencer.Link nextChain = null; // chain to transition to

	// Per-thread cycler used only to pick which output stream gets the end-of-stream once every
	// link is used up.
	private ThreadLocal<StreamCycler<Track>> builders = newLocalState();

	private SwitchingPipeline(List<Pipeline> inputs)
	{
		super(inputs);
		this.sequencer = new StreamSequencer(inputs);
		this.current = sequencer.getHead();
		// Container settings come from the first link's pipeline; streams and total duration come
		// from the sequencer.
		Pipeline o = current.buffer;
		ContainerBuilder builder = new ContainerBuilder();
		builder.copyFrom(o.getOutputConfig());
		builder.setStreams(sequencer.getStreams());
		builder.setDuration(sequencer.getDuration());
		this.streamInfo = builder.build();
	}

	/**
	 * Create a sequencer that uses the given {@link InputSource2}s as parts.
	 */
	public static Pipeline createFromFactory(PipelineFactory factory, InputSource2 ... inputs)
	{
		List l = Lists.newArrayList(inputs);
		return createFromFactory(factory, l);
	}

	/**
	 * Create a sequencer that uses the given {@link InputSource2}s as parts.
	 */
	public static Pipeline createFromFactory(PipelineFactory factory, Iterable<? extends InputSource2> inputs)
	{
		List i = new ArrayList();
		for (InputSource2 fmt : inputs) {
			i.add(factory.create(fmt));
		}
		return new SwitchingPipeline(i);
	}

	/**
	 * Combine the given {@link Pipeline}s into one.
	 */
	public static Pipeline combine(Pipeline ... inputs)
	{
		return new SwitchingPipeline(Lists.newArrayList(inputs));
	}

	/**
	 * Combine the given {@link Pipeline}s into one.
	 */
	public static Pipeline combine(Iterable<? extends Pipeline> inputs)
	{
		return new SwitchingPipeline(Lists.newArrayList(inputs));
	}

	@Override
	protected Track processStream(Track input)
	{
		return sequencer.resolve(input);
	}

	@Override
	protected void prepare()
	{
		StreamConfigurator cfg = getStreamView();
		this.streamInfo.getTracks().stream().filter(getStreamFilter().getValue()::apply).forEach(cfg::addStream);
		super.prepare();
	}

	@Override
	public MediaFile getOutputConfig()
	{
		return streamInfo;
	}

	@Override
	public void setPendingSeek(RationalTime next)
	{
		lock.lock();
		try {
			// Video tracks decide the seek target; audio is only tried when no video slot is found
			// for the requested time.
			StreamSequencer.StreamSlot slot = sequencer.findBestSlot(TrackPredicates.isVideoTrack(), next);
			if (slot == null) {
				slot = sequencer.findBestSlot(TrackPredicates.isAudioTrack(), next);
			}
			// endAt turns the output time into the time inside the chosen link's pipeline, which
			// produce later passes on as the seek.
			pendingSeek = slot.endAt(next);
			nextChain = slot.link;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public void addStream(Track forStream)
	{
		// One output track can be backed by a track in several links, so each of them is told.
		for (StreamSequencer.StreamSlot slot : sequencer.slotsFor(forStream)) {
			slot.link.buffer.addStream(slot.stream);
		}
	}

	@Override
	public void removeStream(Track forStream)
	{
		for (StreamSequencer.StreamSlot slot : sequencer.slotsFor(forStream)) {
			slot.link.buffer.removeStream(slot.stream);
		}
	}

	@Override
	public boolean isStreamActive(Track forStream)
	{
		// Only the first backing slot is asked.
		StreamSequencer.StreamSlot slot = sequencer.firstSlotFor(forStream);
		return slot.link.buffer.isStreamActive(slot.stream);
	}

	@Override
	protected MediaBuffer produce()
	{
		Link next = getPrevious();
		// No link is left, so the pipeline ends by emitting end-of-stream for the next stream in
		// this thread's cycle.
		if (next == null) {
			StreamCycler<Track> cycler = builders.get();
			return FlowControl.createEos(cycler.setStreams(getOutputStreams()).nextStream());
		}

		lock.lock();
		try {
			// A link flagged enabled is rewound to zero and reset the first time it is pulled;
			// clearing the flag makes this happen once.
			if (next.enabled) {
				next.buffer.setPendingSeek(RationalTime.ZERO);
				next.buffer.reset();
				next.enabled = false;
			}
			// A queued seek resets every link of the chain, jumps straight to the target link,
			// makes it current and seeks its pipeline; clearing its enabled flag keeps the block
			// above from rewinding it to zero.
			if (pendingSeek != null) {
				next.head.forEach(StreamSequencer.Link::reset);
				next = nextChain;
				current = nextChain;
				next.enabled = false;
				next.buffer.setPendingSeek(pendingSeek);
				pendingSeek = null;
				nextChain = null;
			}
		}
		finally {
			lock.unlock();
		}

		Pipeline elem = next.buffer;
		MediaBuffer buffer = elem.pullFrame();
		FlowControl flow = buffer.getMetadata(FlowControl.class);
		// Cancel buffers pass through unchanged.
		if (FlowControl.CANCEL == flow) {
			return buffer;
		}

		Track original = buffer.getMetadata(Track.class);
		RationalTime time = RationalTime.of(buffer.getPts());

		// The slot ties the child's track to its output track and to the shift that moves times
		// into the merged timeline.
		StreamSequencer.StreamSlot activeStream = sequencer.findSlotByStream(original);
		
		if (FlowControl.SKIP == flow) {
			RationalTime skip = buffer.getMetadata(RationalTime.class);
			// A skip time of zero ticks stays zero instead of being shifted by the slot.
			RationalTime time2 = skip.ticks == 0 ? RationalTime.ZERO : activeStream.startAt(skip);
			return FlowControl.createSkip(time2, activeStream.output);
		}

		MediaBufferBuilder builder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
		builder.setMetadata(Track.class, activeStream.output);
		// startAt moves the child-local time into output time; the packet DTS and PTS get the same
		// shift below so they stay consistent with the buffer PTS.
		builder.setPts(activeStream.startAt(time));

		Source packet = buffer.findMetadata(Source.class);
		PacketBuilder b = null;
		if (packet != null) {
			b = new PacketBuilder();
			b.copyFrom(packet);
			b.setDts(activeStream.startAt(packet.getDts()));
			b.setPts(activeStream.startAt(packet.getPts()));
		}
		TimeBase2 timeBase = buffer.findMetadata(TimeBase2.class);
		if (timeBase != null) {
			builder.setMetadata(TimeBase2.class, timeBase);
		}
		if (b != null) {
			builder.setMetadata(Source.class, b.build());
		}
		MediaBuffer result = builder.build();
		// The child track has ended, so it is marked on the link and produce runs again, letting
		// the next call advance to the following link or finish.
		if (FlowControl.isEos(result)) {
			next.select(result.getMetadata(Track.class));
			return produce();
		}
		// A skip result with zero ticks is not returned; produce is called again instead.
		if (FlowControl.isSkip(result) && result.getMetadata(RationalTime.class).ticks == 0) {
			return produce();
		}
		return result;
	}

	private Link getPrevious()
	{
		List<Track> activeStreams = getOutputStreams();
		lock.lock();
		Link result = current;
		lock.unlock();
		// A link is passed over when it has selections that cover all active streams, or cover the
		// stream this thread would serve next; reaching the end of the chain returns null.
		while (result.hasSelection() && (result.isSelectedAll(activeStreams) || result.isSelected(getLocalState().setStreams(activeStreams).nextStream()))) {
			Link next = result.getNext();
			if (next == null) {
				return null;
			}
			result = next;
		}
		return result;
	}

	@Override
	public void reset()
	{
		lock.lock();
		try {
			// Resets each link in the chain together with its pipeline before the base reset.
			current.head.forEach((Link link) -> {
				link.reset();
				link.buffer.reset();
			});
		}
		finally {
			lock.unlock();
		}
		super.reset();
	}

	@Override
	public void dispose()
	{
		lock.lock();
		try {
			// Disposes the pipeline of every link in the chain.
			current.head.forEach((Link link) -> link.buffer.dispose());
		}
		finally {
			lock.unlock();
		}
		super.dispose();
	}
}
