package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MethodMarker;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanteno.attribute.AbstractAttributeContext;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.Disposable;
import de.lanteno.base.Pair;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class of the {@link AVPipeline2} elements of a pipeline. */
public abstract class PipelineElement extends AbstractAttributeContext
		implements Disposable, AVPipeline2 {

	private Logger logger = LoggerFactory.getLogger(PipelineElement.class);
	
	private DefaultAVPipeline pipeline;
	private boolean disposed;
	
	private Attribute2<Predicate<? super Track>> streamSelector;
	private StreamConfigurator streamView;
	
	/**
	 * Each thread has its own StreamCycler. pendingState drives pollOutput; localState is handed
	 * to subclasses through getLocalState.
	 */
	private ThreadLocal<StreamCycler<Track>> localState = newLocalState();
	private ThreadLocal<StreamCycler<Track>> pendingState = newLocalState();

	/**
	 * Static and per thread. It is set around produce() so that current() names the element whose
	 * produce runs on this thread. The finally block restores the previous value, so nested
	 * upstream nextFrame calls unwind to the caller.
	 */
	private static final ThreadLocal<PipelineElement> currentElement =
			new ThreadLocal<>();
	
	/**
	 * One queue per track, found by linear scan. The copy-on-write list lets getQueue add entries
	 * while other code iterates without ConcurrentModificationException.
	 */
	private List<Pair<Track, BlockingQueue<MediaBuffer>>> streamQueues = 
			new CopyOnWriteArrayList<>();

	// Set by the constructor of the containing element.
	PipelineElement parent;
	
	private List<? extends AVPipeline2> children;
	
	protected PipelineElement() {
		this(null);
	}
	
	/**
	 * Every child must be a PipelineElement. Each child gets this element as its parent, which
	 * applyChain and the selector built in prepare() rely on.
	 */
	protected PipelineElement(List<? extends AVPipeline2> children) {
		super();
		this.children = children;
		
		if (children != null) {
			children.forEach(elem -> {
				Preconditions.checkArgument(elem instanceof PipelineElement,
						"Unsupported element type: " + elem);
				((PipelineElement) elem).parent = this;
			});
		}
		streamSelector = Attributes2.create("streamSelector",
				Predicates.alwaysTrue(), false, Predicate.class, this);
	}
	
	/**
	 * Template method used for transforming an existing input stream to something
	 * that fits this element's processing.
	 * 
	 * @param inStream is a stream that this element supports
	 * @return the stream as processed by this element
	 */
	protected Track processStream(Track inStream) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Applies processStream from the given element up through all its parents, innermost first.
	 * The base processStream throws, so every element on the chain must override it. A null
	 * element returns the stream unchanged.
	 */
	private static Track applyChain(PipelineElement element, Track stream) {
		PipelineElement cur = element;
		Track ret = stream;
		while (cur != null) {
			ret = cur.processStream(ret);
			cur = cur.parent;
		}
		return ret;
	}
	
	/**
	 * Returns the currently-running pipeline element on this thread.
	 * @return the currently-running pipeline element on this thread.
	 */
	public static PipelineElement current() {
		return currentElement.get();
	}

	/**
	 * Attaching cascades to all children. Passing null clears the pipeline but leaves any earlier
	 * streamView in place.
	 */
	final void attach(DefaultAVPipeline pipeline) {
		checkNotDisposed();
		this.pipeline = pipeline;
		if (pipeline != null) {
			this.streamView = new StreamConfigurator(this);
		}
		if (children != null) {
			children.stream().filter(elem -> elem instanceof PipelineElement)
				.map(elem -> (PipelineElement) elem).forEach(
						elem -> elem.attach(pipeline));
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final AVPipeline getPipeline() {
		return pipeline;
	}
	
	protected void prepare() {
		if (children != null) {
			children.forEach(elem -> {
				// Replaces each child's selector, overwriting anything set earlier. The new
				// selector walks up to the root ancestor, maps the stream through the child's
				// parent chain, and asks the root's selector. The parent is never null here
				// because the constructor set it.
				elem.getStreamFilter().setValue(stream -> {
					PipelineElement parent = ((PipelineElement) elem).parent;
					while (parent != null && parent.parent != null) {
						parent = parent.parent;
					}

					return parent.getStreamFilter().getValue().apply(
							applyChain(((PipelineElement) elem).parent, stream));
				});
				if (elem instanceof PipelineElement) {
					((PipelineElement) elem).prepare();
				}
			});
		}
	}
	
	/**
	 * Provides {@link StreamConfigurator} instance where this particular element
	 * can manipulate its stream relations. This method returns <code>null</code>
	 * before the element has been attached to a pipeline.
	 * @return the {@link StreamConfigurator} instance where this particular
	 *         element can manipulate its stream relations. 
	 */
	protected final StreamConfigurator getStreamView() {
		return streamView;
	}
	
	/**
	 * Retrieves all filtered input streams.
	 * @return the result
	 */
	protected final ImmutableList<Track> getFilteredStreams() {
		return findUpstream().getStreamsMatching(getStreamFilter().getValue());
	}

	/** {@inheritDoc} */
	@Override
	public final ImmutableList<Track> getInputStreams() {
		return getStreamsMatching(Predicates.<Track>alwaysTrue());
	}
	
	/** {@inheritDoc} */
	@Override
	public final ImmutableList<Track> getStreamsMatching(
			Predicate<? super Track> matcher) {
		// streamView is created only by attach() with a pipeline, so this requires an attached
		// element.
		return ImmutableList.copyOf(Iterables.<Track>filter(
				streamView.getOutStreams(), matcher));
	}

	/** {@inheritDoc} */
	@Override
	public final Track findStream(Predicate<Track> matcher) {
		ImmutableList<Track> found = getStreamsMatching(matcher);
		// Returns the first match in output-stream order, or null when nothing matches.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Forwards stream start to all connected child elements.
	 */
	protected void startChildren() {
		if (children != null) {
			children.stream().filter(elem -> elem instanceof PipelineElement)
				.map(elem -> (PipelineElement) elem).forEach(
						elem -> elem.startChildren());
		}
	}

	/**
	 * Forwards stream stop to all connected child elements.
	 */
	protected void stopChildren() {
		if (children != null) {
			children.stream().filter(elem -> elem instanceof PipelineElement)
				.map(elem -> (PipelineElement) elem).forEach(
						elem -> elem.stopChildren());
		}
	}

	/**
	 * Produces the next buffer provided by this element.
	 * 
	 * @return a new {@link MediaBuffer} that the next
	 *     {@link #pullFrame()} call will return.
	 */
	@MethodMarker
	protected abstract MediaBuffer produce();
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>This method obtains the next frame from {@link #produce()},
	 * validates it and tags it with its stream ID.</p>
	 */
	@Override
	@MethodMarker
	public final MediaBuffer pullFrame() { //NOSONAR
		// Once the pipeline has recorded a failure, every element throws instead of producing.
		if (pipeline.hasSelector()) {
			throw new PipelineFailedException(this, Thread.currentThread());
		}
		// An enabled thread gets exactly one CANCEL, then its flag is cleared.
		if (pipeline.isThreadEnabled(Thread.currentThread())) {
			// Reset the flag so that the cancel is delivered once
			pipeline.setThreadEnabled(Thread.currentThread(), false);
			return FlowControl.createCancel();
		}
		
		PipelineElement old = currentElement.get();
		currentElement.set(this);
		try {
			MediaBuffer next = produce();
			FlowControl ctrl = next.findMetadata(FlowControl.class);
			logger.trace("Next buffer is {}, flow control {}", next, ctrl);
			// Checks run in this order: an EOS needs a track, flow control is mandatory, and
			// control frames carry no buffers. A valid CANCEL is returned without a stream ID tag.
			if (ctrl == FlowControl.EOS
					&& next.findMetadata(Track.class) == null) {
				throw new IllegalArgumentException(
						"EOS flow-control must have stream metadata");
			} else if (ctrl == null) {
				throw new IllegalArgumentException(
						"Buffer must have flow-control metadata");
			} else if (ctrl != FlowControl.DATA
					&& next.getBuffers().length != 0) {
				throw new IllegalArgumentException(
						"FlowControl buffer must not contain data. "
						+ ctrl + ", " + next);
			} else if (ctrl == FlowControl.CANCEL) {
				return next;
			}
			
			ByteBuffer[] buffers = next.getBuffers();
			// Every data buffer must be positioned at zero.
			for (int i = 0; i < buffers.length; i++) {
				Preconditions.checkArgument(buffers[i].position() == 0,
						"Returned data[" + i + "] is not positioned at zero!");
			}
			
			Track nextStream = next.getMetadata(Track.class);
				
			boolean found = false;
			List<Track> streams = getOutputStreams();
			// The frame's track must be one of this element's output streams.
			for (Track stream : streams) {
				if (stream.equals(nextStream)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new PipelineException("Invalid output stream from " + this
						+ ", stream was: " + nextStream + ", should have been one of " + streams); 
			}
	
			MediaBufferBuilder builder = MediaBufferBuilder.from(next);
			builder.setMetadata(StreamID.class, pipeline.getStreamID(nextStream),
					MetadataMode.PROPAGATE);
			return builder.build();
		} catch(Exception ex) { //NOSONAR
			// A PipelineFailedException passes through unchanged. Only the first element that
			// catches another exception records it with setSelector, including the
			// IllegalArgumentExceptions thrown above. After a failure, an IllegalStateException
			// caused by PipelineFailedException is reported again for this element.
			if (pipeline.hasSelector()
					&& ex instanceof IllegalStateException
					&& ex.getCause() instanceof PipelineFailedException) {
				// The pipeline has already failed: report it for this element.
				throw new PipelineFailedException(this, Thread.currentThread());
			} else if (ex instanceof PipelineFailedException) {
				// Rethrow child exception
				throw (PipelineFailedException) ex;
			}
			PipelineFailedException pfex = new PipelineFailedException(this, ex);
			pipeline.setSelector(pfex);
			throw pfex;
		} finally {
			currentElement.set(old);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final Attribute2<Predicate<? super Track>> getStreamFilter() {
		return streamSelector;
	}

	/**
	 * Checks if the stream of the provided frame is accepted by the stream
	 * selector of this element.
	 *
	 * @param frame is the frame to check
	 * @return <code>true</code> if the stream selector accepts the frame's
	 *         stream.
	 */
	@Deprecated
	protected final boolean matchesStream(MediaBuffer frame) {
		Track stream = frame.getMetadata(Track.class);
		return streamSelector.getValue().apply(stream);
	}

	/**
	 * Returns the streams this element outputs: the streams related to the
	 * attached streams of the pipeline, or all streams if there are none.
	 * @return the output streams
	 */
	protected final List<Track> getOutputStreams() {
		List<Track> config = getOutputConfig();
		// When no streams are attached, or none relate to this element, all output streams are
		// used.
		return config.isEmpty() ? getInputStreams() : config;
	}

	/**
	 * For each attached stream, keeps the available streams whose ID, mapped through the parent
	 * chain, is related to it. The result follows the attached order, and a stream related to two
	 * attached streams appears twice.
	 */
	private final List<Track> getOutputConfig() {
		ImmutableList<Track> attached = pipeline.getAttachedStreams();
		if (attached.isEmpty()) {
			// Nothing configured, use default behavior
			return attached;
		}
		
		ImmutableList<Track> available = getInputStreams();
		
		List<Track> ret = new ArrayList<>();
		for (Track attachedStream : attached) {
			Predicate<StreamID> related = StreamPredicates.relatedPredicate(
					pipeline.getStreamID(attachedStream));
			for (Track available2 : available) {
				Track stream = applyChain(parent, available2);
				if (related.apply(pipeline.getStreamID(stream))) {
					ret.add(available2);
				}
			}
		}
		
		return ret;
	}
	
	protected static final ThreadLocal<StreamCycler<Track>> newLocalState() {
		return ThreadLocal.withInitial(StreamCycler::new);
	}
	
	/**
	 * @return the state
	 */
	protected final StreamCycler<Track> getLocalState() {
		return localState.get();
	}
	
	/**
	 * Releases all queued buffers and marks this element as disposed.
	 */
	@Override
	public void dispose() {
		// Releases queued frames but keeps the queues. reset() also clears them, and removeStream
		// empties only the matching queue.
		for (Pair<Track, BlockingQueue<MediaBuffer>> streamQueue : streamQueues) {
			BufferReleaser.releaseAll(streamQueue.second);
		}
		disposed = true;
	}

	/**
	 * Checks a flag if this element was disposed.
	 * @return <code>true</code> if this element is disposed
	 */
	protected final boolean isDisposed() {
		return disposed;
	}
	
	protected final void checkNotDisposed() {
		Preconditions.checkState(!isDisposed(),
				"AVElement '" + getClass().getName() + "' has been disposed");
	}

	@Override
	public void reset() {
		for (Pair<Track, BlockingQueue<MediaBuffer>> streamQueue : streamQueues) {
			BufferReleaser.releaseAll(streamQueue.second);
		}
		streamQueues.clear();
	}
	
	@Override
	public void removeStream(Track stream) {
		for (Pair<Track, BlockingQueue<MediaBuffer>> queue : streamQueues) {
			if (queue.first.equals(stream)) {
				BufferReleaser.releaseAll(queue.second);
				queue.second.clear();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public final <T extends PipelineElement> T findUpstream() {
		// When streams are attached, this skips upstream elements that select no streams and
		// returns null if none is left. Without attached streams it returns the direct
		// predecessor.
		if (!pipeline.getAttachedStreams().isEmpty()) {
			PipelineElement p = getPrevious();
			while (p != null
					&& pipeline.selectStreams(p).isEmpty()) {
				p = p.getPrevious();
			}
			return (T) p;
		} else {
			return (T) getPrevious();
		}
	}

	private final PipelineElement getPrevious() {
		List<? extends AVPipeline2> elems = pipeline.getElements();
		int ix = elems.indexOf(this);
		// Throws if this element is not in the pipeline's element list.
		Preconditions.checkElementIndex(ix, elems.size());
		// The first element has no predecessor.
		return ix <= 0 ? null : (PipelineElement) elems.get(ix - 1);
	}

	@SuppressWarnings("unchecked")
	protected final <T extends PipelineElement> T getNext() {
		List<? extends AVPipeline2> elems = pipeline.getElements();
		int ix = elems.indexOf(this);
		Preconditions.checkElementIndex(ix, elems.size());
		return ix + 1 >= elems.size() ? null : (T) elems.get(ix + 1);
	}

	protected final <T extends AVPipeline2> List<T> selectElements(
	        Predicate<? super AVPipeline2> matcher) {
		List<T> ret = new ArrayList<>();
		for (AVPipeline2 elem : pipeline.getElements()) {
			if (matcher.apply(elem)) {
				ret.add((T) elem);
			}
		}
		return ret;
	}
	
	protected final boolean offerBuffer(MediaBuffer buf) {
		// A queue is created on the first frame of each track.
		return getQueue(buf.getMetadata(Track.class)).offer(buf);
	}
	
	protected final MediaBuffer pollOutput() {
		List<Track> readStreams = getOutputStreams();
		StreamCycler<Track> state = pendingState.get();
		state.setStreams(readStreams).nextStream();
		// Returns the head of the first non-empty queue, in the cycler's stream order, or null
		// when all queues are empty.
		for (Track readStream : state.getRotatedStreams()) {
			for (Pair<Track, BlockingQueue<MediaBuffer>> entry : streamQueues) {
				if (readStream.equals(entry.first)
				        && !entry.second.isEmpty()) {
					return entry.second.poll();
				}
			}
		}
		return null;
	}
	
	private final BlockingQueue<MediaBuffer> getQueue(Track stream) {
		for (Pair<Track, BlockingQueue<MediaBuffer>> entry : streamQueues) {
			if (stream.equals(entry.first)) {
				return entry.second;
			}
		}

		Pair<Track, BlockingQueue<MediaBuffer>> ret = Pair.of(stream,
		        new LinkedBlockingQueue<>());
		streamQueues.add(ret);
        return ret.second;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Anonymous classes have an empty simple name, so they use the default toString instead.
		return getClass().isAnonymousClass() ? super.toString() :
					getClass().getSimpleName();
	}
}
