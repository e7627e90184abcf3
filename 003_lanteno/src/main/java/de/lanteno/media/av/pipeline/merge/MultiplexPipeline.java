/*
 * Merges several child pipelines side by side into one pipeline whose track list is every child's
 * tracks in order, renumbered by StreamMapping. The constructor builds the merged container
 * description from the first child's settings, the longest child duration and the mapped tracks.
 * Stream control calls name output tracks, so each call is turned back into the owning child and
 * that child's own track. produce picks an output stream, pulls a frame from the child that owns
 * it and relabels the frame with the output track. Seeks are queued under a lock and only passed
 * to the children on the next produce call.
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
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.ContainerBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Create a {@link Pipeline} that merges N number of parallel {@link Pipeline}s.
 */
@SuppressWarnings(
{ "rawtypes", "unchecked" })
public class MultiplexPipeline extends PipelineElement implements Pipeline
{
	private MediaFile streamInfo;

	// Guards pendingSeek, which setPendingSeek may write while produce reads and clears it.
	private Lock lock = new ReentrantLock();

	// Seek target waiting to be passed to the children; null means no seek is queued.
	private RationalTime pendingSeek = null;

	private final StreamMapping streamMapping;

	private MultiplexPipeline(List<Pipeline> outputs)
	{
		super(outputs);
		this.streamMapping = new StreamMapping(outputs);
		// The list must hold at least one pipeline, since all container settings other than
		// duration and streams are taken from the first one.
		MediaFile first = outputs.get(0).getOutputConfig();
		ContainerBuilder builder = new ContainerBuilder();
		builder.copyFrom(first);
		// Duration is the largest child duration, starting from zero; for children of 10 s and 12
		// s the merged duration is 12 s.
		builder.setDuration(outputs.stream().map(o -> o.getOutputConfig().getDuration()).reduce(RationalTime.ZERO, RationalTime::max));
		builder.setStreams(streamMapping.getOutputStreams());
		this.streamInfo = builder.build();
	}

	/**
	 * Create a pipeline by merging the given {@link InputSource2}s.
	 */
	public static Pipeline createFromFactory(PipelineFactory factory, InputSource2 ... outputs)
	{
		List l = Lists.newArrayList(outputs);
		return createFromFactory(factory, l);
	}

	/**
	 * Create a pipeline by merging the given {@link InputSource2}s.
	 */
	public static Pipeline createFromFactory(PipelineFactory factory, Iterable<? extends InputSource2> outputs)
	{
		List outs = new ArrayList();
		for (InputSource2 fmt : outputs) {
			// Each source becomes its own child pipeline in iteration order, which fixes the order
			// of their tracks in the merged output.
			outs.add(factory.create(fmt));
		}
		return new MultiplexPipeline(outs);
	}

	/**
	 * Combine the given {@link Pipeline}s.
	 */
	public static Pipeline combine(Pipeline ... inputs)
	{
		return new MultiplexPipeline(Lists.newArrayList(inputs));
	}

	/**
	 * Combine the given {@link Pipeline}s.
	 */
	public static Pipeline combine(Iterable<? extends Pipeline> inputs)
	{
		return new MultiplexPipeline(Lists.newArrayList(inputs));
	}

	@Override
	protected Track processStream(Track input)
	{
		// Maps a child track to its renumbered output track; the result is null for a track that
		// no child reported in its output config.
		return streamMapping.mapToOutput(input);
	}

	@Override
	protected void prepare()
	{
		StreamConfigurator cfg = getStreamView();
		// Only merged tracks that pass the stream filter are registered with the stream view, and
		// this happens before the base preparation runs.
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
			pendingSeek = next;
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	protected MediaBuffer produce()
	{
		lock.lock();
		try {
			if (pendingSeek != null) {
				// The same seek time goes to every child, so all parallel inputs move to the same
				// position before anything more is pulled.
				streamMapping.getPipelines().forEach(p -> p.setPendingSeek(pendingSeek));
				pendingSeek = null;
			}
		}
		finally {
			lock.unlock();
		}

		// pick the next stream and pull from the pipeline owning it
		List<Track> activeStreams = getOutputStreams();
		// The per-thread local state chooses which active output stream to serve next; the child
		// owning that stream is then pulled.
		Track stream = getLocalState().setStreams(activeStreams).nextStream();
		Pipeline output = streamMapping.getOwner(stream);
		MediaBuffer buffer = output.pullFrame();
		FlowControl flow = buffer.getMetadata(FlowControl.class);
		// Cancel buffers are returned untouched, without relabeling the track.
		if (FlowControl.CANCEL == flow) {
			return buffer;
		}

		// post-process the buffer
		Track original = buffer.getMetadata(Track.class);
		// The track is read from the buffer rather than taken from the chosen stream, so the label
		// matches whatever track the child actually delivered.
		Track mapped = streamMapping.mapToOutputOf(original);

		MediaBufferBuilder builder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
		builder.setMetadata(Track.class, mapped);

		// End-of-stream buffers only need the relabeled track; source packet and time base are
		// copied only for data.
		if (FlowControl.EOS == flow) {
			return builder.build();
		}

		Source packet = buffer.findMetadata(Source.class);
		if (packet != null) {
			builder.setMetadata(Source.class, packet);
		}
		TimeBase2 timeBase = buffer.findMetadata(TimeBase2.class);
		if (timeBase != null) {
			builder.setMetadata(TimeBase2.class, timeBase);
		}
		return builder.build();
	}

	@Override
	public void addStream(Track forStream)
	{
		Pipeline owner = streamMapping.getOwner(forStream);
		// The inverse mapping yields the track the owning child knows about.
		Track input = streamMapping.toInput(forStream);
		owner.addStream(input);
	}

	public void stopStream(Track forStream)
	{
		Pipeline owner = streamMapping.getOwner(forStream);
		Track stream = streamMapping.toInput(forStream);
		// Unlike removeStream, only the owning child is told; the stream stays registered in this
		// element.
		owner.removeStream(stream);
	}

	@Override
	public boolean isStreamActive(Track forStream)
	{
		Pipeline owner = streamMapping.getOwner(forStream);
		Track stream = streamMapping.toInput(forStream);
		return owner.isStreamActive(stream);
	}

	@Override
	public void reset()
	{
		// Children are reset before this element's own state.
		streamMapping.getPipelines().forEach(Pipeline::reset);
		super.reset();
	}

	@Override
	public void removeStream(Track streamId)
	{
		Pipeline owner = streamMapping.getOwner(streamId);
		Track stream = streamMapping.toInput(streamId);
		owner.removeStream(stream);
		// The child stops delivering the track first, then this element drops it from its own
		// stream list.
		super.removeStream(streamId);
	}

	@Override
	public void dispose()
	{
		// Disposes every child before this element itself.
		streamMapping.getPipelines().forEach(Pipeline::dispose);
		super.dispose();
	}
}
