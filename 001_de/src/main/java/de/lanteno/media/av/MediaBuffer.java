/*
 * Holds one unit of media data as ByteBuffers with typed metadata, and manages its lifetime by
 * reference counting. A buffer made from a parent has no data of its own: all buffer access goes
 * to the root, which the child retains on creation and releases when its own count reaches zero. A
 * root instead calls its Disposable. Only flow-control DATA buffers are counted, and a LeakChecker
 * registered with a Cleaner runs once the buffer is collected.
 */
package de.lanteno.media.av;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableMap;

import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.lang.ref.Cleaner;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaBuffer {
	
	/**
	 * Enabling trace on this logger also turns on BufferHistory recording for new buffers.
	 */
	static Logger LOG = LoggerFactory.getLogger(MediaBuffer.class);

	/**
	 * One static hook for all buffers; while set, it replaces the leak warning.
	 */
	static BufferListener listener = null;

	private final TimeValue pts;
	private final TimeValue duration;
	private final MediaType mediaType;
	/**
	 * Always a root or null after construction, so delegation is one level deep.
	 */
	private final MediaBuffer parent;
	private final ByteBuffer[] buffers;
	private final Disposable disposable;
	private Lock lock = new ReentrantLock();
	/**
	 * Counts this buffer's own retains only; it is 1 when construction ends.
	 */
	RefCounter refCounter = new RefCounter();
	private boolean released;
	private Map<Class<?>, Object> checkedMetadata;
	private Map<Class<?>, Object> propagatedMetadata;
	private final Map<Class<?>, Object> metadata;
	/**
	 * True only for flow-control DATA buffers; only these take part in retain and release.
	 */
	boolean refCounted;
	private boolean flowControlSet;
	BufferHistory history;

	public static void setListener(BufferListener listener) {
		MediaBuffer.listener = listener;
	}

	private static final Cleaner CLEANER = Cleaner.create();

	MediaBuffer(MediaBuffer parent, ByteBuffer[] buffers, Disposable disposable, TimeValue pts, TimeValue timeDuration, MediaType mediaType, Map<Class<?>, Object> checkedMetadata, Map<Class<?>, Object> propagatedMetadata) {

		checkNotNull(mediaType);
		checkNotNull(buffers);

		// Walks up to the root, so that C made from B made from A gets A as its parent.
		while(parent != null && parent.parent != null) {
			parent = parent.parent; // avoid chaining buffers
		}

		this.parent = parent;
		this.buffers = buffers;
		this.disposable = disposable;
		this.checkedMetadata = checkedMetadata;
		this.propagatedMetadata = propagatedMetadata;

		// Propagated entries override checked ones with the same key. Both maps must be non-null,
		// and the propagated map must be mutable, because a FlowControl entry may be added to it
		// below.
		metadata = new LinkedHashMap<>(checkedMetadata);
		metadata.putAll(propagatedMetadata);

		Stream2 stream = null;

		for(Entry<Class<?>, Object> entry: metadata.entrySet()) {

			Class<?> key = entry.getKey();
			Object value = entry.getValue();

			// isAssignableFrom lets subclass keys match. Entries are handled in map order, and
			// each must agree with the media type inferred so far: a FrameParameters entry
			// followed by a ChunkIndex entry throws.
			if(Sample.class.isAssignableFrom(key)) {
				
				// The merged values replace the pts and duration arguments, so metadata fills in
				// invalid times.
				pts = mergePts(pts, ((Sample) value).getPresentationTime());
				timeDuration = mergeDuration(timeDuration, ((Sample) value).getDurationValue());

			} else if(FrameParameters.class.isAssignableFrom(key)) {
				pts = mergePts(pts, ((FrameParameters) value).getPts());
				timeDuration = mergeDuration(timeDuration, ((FrameParameters) value).getDuration());
				checkArgument(mediaType == MediaType.UNKNOWN || mediaType == MediaType.VIDEO, "MediaType != VIDEO but metadata contains VideoFrame");
				mediaType = MediaType.VIDEO;
				
			} else if(ChunkIndex.class.isAssignableFrom(key)) {
				
				checkArgument(mediaType == MediaType.UNKNOWN || mediaType == MediaType.AUDIO, "MediaType != AUDIO but metadata contains AudioFrame");
				mediaType = MediaType.AUDIO;
				
			} else if(Stream2.class.isAssignableFrom(key)) {
				
				// Kept for LeakChecker so that a leak warning can name the stream's URI.
				stream = (Stream2)value;
				MediaType streamMediaType = stream.getMediaType();
				checkArgument(mediaType == MediaType.UNKNOWN || mediaType == streamMediaType, "MediaType != Stream MediaType (%s != %s)", mediaType, streamMediaType);
				mediaType = streamMediaType;
			} else if(FlowControl.class.isAssignableFrom(key)){
				
				// An explicit FlowControl entry decides counting: only DATA is counted, and any
				// other value requires no data and invalid times (checked below).
				flowControlSet = true;
				refCounted = value == FlowControl.DATA;
			}
		}

		// With no FlowControl entry, anything carrying data defaults to DATA, and the entry is
		// written into both maps so copies inherit it. An empty buffer without a marker stays
		// uncounted.
		if(!flowControlSet && (parent != null || buffers.length > 0)) {
			propagatedMetadata.put(FlowControl.class, FlowControl.DATA);
			metadata.put(FlowControl.class, FlowControl.DATA);
			refCounted = true;
		}

		// For example, a non-DATA marker with a valid pts fails here, and so does a DATA marker
		// with neither buffers nor parent.
		if(!refCounted) {
			checkArgument(pts == TimeValue.INVALID, "pts must be INVALID if flow-control != DATA");
			checkArgument(timeDuration == TimeValue.INVALID, "duration must be INVALID if flow-control != DATA");
			checkArgument(parent == null && buffers.length == 0, "no data must be present if flow-control != DATA");
		} else {
			checkArgument(parent != null || buffers.length > 0, "data must be present if not a flow-control == DATA");
		}

		this.pts = pts;
		this.duration = timeDuration;
		this.mediaType = mediaType;

		// A copy extends its root's shared log; pts must be non-null here because its ticks are
		// read.
		if(LOG.isTraceEnabled()) {
			if(parent != null) {
				history = new BufferHistory(parent.history);
			} else {
				history = new BufferHistory(mediaType, pts.ticks);
			}
		}

		// LeakChecker keeps the same RefCounter object, so at collection it sees the final count
		// rather than this moment's count.
		CLEANER.register(this, new LeakChecker(this, stream));

		// A child keeps its root alive with one retain, given back when the child's own count
		// reaches zero.
		if(parent != null) {
			parent.retain();
		}

		// The creator owns this first count and must release it once.
		refCounter.increment();

		if(listener != null) {
			listener.onCopy(this, parent);
		}
	}

	public BufferHistory getHistory() {
		return history;
	}

	/**
	 * An invalid explicit duration is replaced by the metadata value; otherwise the two must be
	 * equal. INVALID with 40 ms gives 40 ms, and 40 ms with 33 ms throws IllegalArgumentException.
	 */
	private TimeValue mergeDuration(TimeValue timeValue, TimeValue timeValueFromMetadata) {

		if(!timeValue.isValid()) {
			timeValue = timeValueFromMetadata;
		}

		checkArgument(Objects.equals(timeValue, timeValueFromMetadata), "duration %s does not match metadata in VideoFrame %s", timeValue, timeValueFromMetadata);

		return timeValue;
	}

	/**
	 * Same rule as mergeDuration; it returns the metadata value, which equals the checked one.
	 */
	private TimeValue mergePts(TimeValue pts, TimeValue framePts) {

		if(!pts.isValid()) {
			pts = framePts;
		}

		checkArgument(Objects.equals(pts, framePts), "PTS != FramePTS (%s != %s)", pts, framePts);

		return framePts;
	}

	/**
	 * Copies hold no data and return the root's array itself, so writes through it are seen by
	 * every buffer sharing that root.
	 */
	public ByteBuffer[] getBuffers() {

		if(parent != null) {
			return parent.getBuffers();
		}

		return buffers;
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public ByteBuffer getBuffer(int index) {

		if(parent != null) {
			return parent.getBuffer(index);
		}

		if(index >= 0 && index < buffers.length) {
			return buffers[index];
		}

		return null;
	}

	public int getBufferCount() {

		if(parent != null) {
			return parent.getBufferCount();
		}

		return buffers.length;
	}

	/**
	 * Replaces each read-only data buffer of the root by a writable copy of its remaining bytes
	 * (same byte order), so callers may write into what getBuffers returns.
	 */
	public void makeWritable() {

		// Forwarding to the root means making one copy writable affects every buffer sharing the
		// data.
		if(parent != null) {
			parent.makeWritable();
			return;
		}

		for(int i = 0; i < buffers.length; i++) {
			if(buffers[i].isReadOnly()) {
				// duplicate() leaves the source position untouched, and flip() makes the copy
				// readable from 0. A read-only buffer at position 4 with limit 10 gives a 6-byte
				// copy with position 0 and limit 6.
				ByteBuffer copy = ByteBuffer.allocateDirect(buffers[i].remaining()).order(buffers[i].order());
				buffers[i] = copy.put(buffers[i].duplicate()).flip();
			}
		}
	}

	public TimeValue getPts() {

		return pts;
	}

	public TimeValue getDuration() {
		return duration;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Lookup is by exact class, so a value stored under a subclass key is not found under its
	 * superclass. On failure the available keys are listed instead of returning null.
	 */
	public final <T> T getMetadata(Class<T> type) {

		T result = findMetadata(type);

		if(result != null) {
			return result;
		}

		throw new IllegalArgumentException("unsupported type '" + type + "', supported types are '" + metadata.keySet() + "'");
	}

	@SuppressWarnings("unchecked")
	public final <T> T findMetadata(Class<T> type) {

		T result = (T) metadata.get(type);

		return result;
	}

	/**
	 * findMetadata under the names the library's pipeline and filters call.
	 */
	public final <T> T getExtension(Class<T> type) {
		return findMetadata(type);
	}

	public final <T> T getAttachment(Class<T> type) {
		return findMetadata(type);
	}

	/**
	 * Immutable snapshot of the map given to the constructor. The propagated map includes any
	 * FlowControl entry added there. Any other mode, null included, throws.
	 */
	final ImmutableMap<Class<?>, Object> getMetadataMap(MetadataMode mode) {

		ImmutableMap.Builder<Class<?>, Object> builder = new ImmutableMap.Builder<>();

		if(mode == MetadataMode.CHECK) {
			return builder.putAll(checkedMetadata).build();
		}

		if(mode == MetadataMode.PROPAGATE) {
			return builder.putAll(propagatedMetadata).build();
		}

		throw new IllegalArgumentException("Unsupported metadata mode: '" + mode + "'");
	}

	/**
	 * Uncounted buffers ignore release. Otherwise the count drops by one under the lock. At zero,
	 * the buffer is marked released; then a copy releases its root, or a root disposes its data
	 * and notifies the listener. Any later release or retain throws IllegalStateException.
	 */
	public MediaBuffer release() {

		if(!refCounted) {
			return this;
		}

		lock.lock();

		try {
			checkState(!released, "Cannot release already released buffer");
			long retainCount = refCounter.decrement();
			// getRetainCount takes the same lock again, which ReentrantLock allows.
			Map<String, String> retainCountMap = Collections.singletonMap("retain-count", "" + getRetainCount());

			// For a root with a Disposable, the final release is logged as DISPOSE below instead
			// of RELEASE.
			if(history != null && (disposable == null || (disposable != null && (retainCount > 0)))) {
				history.addEvent("RELEASE", retainCountMap);
				
			}

			if(retainCount == 0) {
				released = true;

				// The root is released while this buffer's lock is held; the root uses its own
				// lock.
				if(parent != null) {
					assert disposable == null;
					parent.release();
				}

				if(disposable != null) {
					assert parent == null;
					disposable.dispose();
					if(history != null) {
						history.addEvent("DISPOSE", retainCountMap);
					}
					
					if(listener != null) {
						listener.onDispose(this);
					}
				}
			} 
		} finally {
			lock.unlock();
		}

		return this;
	}

	/**
	 * Once the count has reached zero, retain throws, so a released buffer cannot be revived.
	 */
	public MediaBuffer retain() {

		if(!refCounted) {
			return this;
		}
		
		lock.lock();

		try {
			checkState(!released, "Cannot retain already released buffer");

			refCounter.increment();

			if(history != null) {
				Map<String, String> retainCountMap = Collections.singletonMap("retain-count", "" + getRetainCount());
				history.addEvent("RETAIN", retainCountMap);
			}

		} finally {
			lock.unlock();
		}

		return this;
	}

	/**
	 * Uncounted buffers report 0 even though their counter holds 1.
	 */
	public long getRetainCount() {

		if(!refCounted) {
			return 0;
		}
		
		lock.lock();

		try {
			return refCounter.getCount();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String toString() {
		return String.format("[MediaBuffer<%s> timestamp %s, duration %s, numBuffers: %s, retainCount: %s, numMetadata: %s]",
			mediaType, 
			getPts(), 
			getDuration(),
			getBufferCount(),
			getRetainCount(),
			metadata.size()
		);
	}
}
