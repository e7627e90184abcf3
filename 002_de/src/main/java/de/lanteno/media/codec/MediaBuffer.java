package de.lanteno.media.codec;

import com.google.common.collect.ImmutableMap;

import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.Cleaner;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/** A MediaBuffer object holds data from one or more buffers, metadata and information about the stored data like its type or presentation timestamp.
 * It also maintains a retain count used for lifetime maintenance.
 */
public class MediaBuffer {

    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * Also used by LeakChecker to report leaking buffers.
     */
    static Logger LOG = LoggerFactory.getLogger(MediaBuffer.class);

    /**
     * Shared by all buffers. When set, LeakChecker hands its checks to it instead of logging.
     */
    static MediaBufferListener listener;

    /** Timestamp of the buffer. */
    private final Timestamp2 pts;
    /**
     * UNDEFINED when the buffer carries no data.
     */
    private final Timestamp2 duration;
    /** The type of the media stored in this buffer. */
    private final MediaType mediaType;
    /** A reference to the root parent media-buffer, if this buffer is a copy by reference. */
    private final MediaBuffer parent;
    /** The data stored in this buffer, may be empty. */
    private final ByteBuffer[] buffers;
    /** Disposed when the retain count of this buffer reaches 0. */
    private final Disposable copySource;
    /**
     * Guards refCounter and released in retain, release and getRetainCount.
     */
    private Lock lock = new ReentrantLock();
    /** Reference counter for this media buffer. This buffer is released when its retain count reaches 0. */
    RefCounter refCounter = new RefCounter();
    /**
     * Set when the count reaches 0. Any later retain or release then fails.
     */
    private boolean released;
    /**
     * Held as passed in by the builder, not copied.
     */
    private Map<Class<?>, Object> checkedMetadata;
    private Map<Class<?>, Object> propagatedMetadata;
    /**
     * Union of both maps. On a duplicate key the propagated entry wins because it is put second.
     */
    private final Map<Class<?>, Object> allMetadata;
    /**
     * Buffers without data are not reference counted at all.
     */
    boolean hasData ;
    private boolean flowControlSet;
    /**
     * Null unless trace logging was on when this buffer was created.
     */
    BufferHistory history;

    /** Creates a new buffer with metadata, a presentation timestamp and duration. */
    MediaBuffer(MediaBuffer parentBuffer, ByteBuffer[] buffers, Disposable copySource, Timestamp2 pts, Timestamp2 duration, MediaType mediaType, Map<Class<?>, Object> checkedMetadata, Map<Class<?>, Object> propagatedMetadata) {

        // Derives pts, duration and media type from the metadata and checks that flow control and
        // data agree. The new buffer starts with a count of 1 and, if it has a parent, holds one
        // reference on the root.
        checkNotNull(mediaType);
        checkNotNull(buffers);

        // Walks to the root so that copies of copies reference the buffer that owns the data.
        // Every stored parent is already a root, so this takes at most one step.
        while (parentBuffer != null && parentBuffer.parent != null) {
            parentBuffer = parentBuffer.parent;
        }

        this.parent = parentBuffer;
        this.buffers = buffers;
        this.copySource = copySource;

        // merge metadata maps
        this.checkedMetadata = checkedMetadata;
        this.propagatedMetadata = propagatedMetadata;
        this.allMetadata = new LinkedHashMap<>(checkedMetadata);
        this.allMetadata.putAll(propagatedMetadata);

        for (Map.Entry<Class<?>, Object> metadataEntry : allMetadata.entrySet()) {

            Class<?> key = metadataEntry.getKey();
            Object value = metadataEntry.getValue();

            // An UNDEFINED pts or duration is taken from the metadata. A defined one must equal
            // it.
            if (Sample.class.isAssignableFrom(key)) {
                pts = mergePts(pts, ((Sample) value).getPts());
                duration = mergeDuration(duration, ((Sample) value).getDuration());
            }

            else if (FrameParams.class.isAssignableFrom(key)) {
                pts = mergePts(pts, ((FrameParams) value).getPts());
                duration = mergeDuration(duration, ((FrameParams) value).getDuration());
                // Frame metadata forces VIDEO. An explicit type that conflicts with it fails here.
                checkArgument(mediaType == MediaType.UNKNOWN || mediaType == MediaType.VIDEO, "MediaType != VIDEO but metadata contains VideoFrame");
                mediaType = MediaType.VIDEO;
            }

            else if (TimingInfo.class.isAssignableFrom(key)) {
                checkArgument(mediaType == MediaType.UNKNOWN || mediaType == MediaType.AUDIO, "MediaType != AUDIO but metadata contains AudioFrame");
                mediaType = MediaType.AUDIO;
            }

            else if (MediaTrack.class.isAssignableFrom(key)) {
                MediaType streamMediaType = ((MediaTrack) value).getMediaType();
                checkArgument(mediaType == MediaType.UNKNOWN || mediaType == streamMediaType, "MediaType != Stream MediaType (%s != %s)", mediaType, streamMediaType);
                mediaType = streamMediaType;
            }

            else if (FlowControl.class.isAssignableFrom(key)) {
                // An explicit FlowControl decides hasData. Any value other than DATA means the
                // buffer has no data.
                flowControlSet = true;
                this.hasData = value == FlowControl.DATA;
            }
        }

        // setup flow control, if none present yet
        if (!flowControlSet && (parentBuffer != null || buffers.length > 0)) {
            propagatedMetadata.put(FlowControl.class, FlowControl.DATA);
            allMetadata.put(FlowControl.class, FlowControl.DATA);
            this.hasData = true;
        }

        // inconsistent flow control and data
        if (!hasData) {
            // A buffer without data may carry no timing, buffers or parent.
            checkArgument(pts == Timestamp2.UNDEFINED, "pts must be INVALID if flow-control != DATA");
            checkArgument(duration == Timestamp2.UNDEFINED, "duration must be INVALID if flow-control != DATA");
            checkArgument(parentBuffer == null && buffers.length == 0, "no data must be present if flow-control != DATA");
        } else {
            // A DATA buffer needs its own buffers or a parent to borrow them from.
            checkArgument(parentBuffer != null || buffers.length > 0, "data must be present if not a flow-control == DATA");
        }

        this.pts = pts;
        this.duration = duration;
        this.mediaType = mediaType;

        // Copies share the root history's entry list.
        if (LOG.isTraceEnabled()) {

            if (parentBuffer != null) {
                this.history = new BufferHistory(parentBuffer.history);
            } else {
                this.history = new BufferHistory(mediaType, pts.ticks);
            }
        }

        // The Cleaner runs LeakChecker once this buffer is unreachable. LeakChecker holds only
        // copied fields, so it never keeps this buffer reachable.
        CLEANER.register(this, new LeakChecker(this));

        if (parentBuffer != null) {
            // if there is a parent, increase its reference count so it doesn't disappear before its copies
            parentBuffer.retain();
        }

        // The creator owns this first reference and must release it.
        refCounter.increment();

        // Receives the root parent, or null for a buffer that owns its data.
        if (listener != null) {
            listener.onBufferCopied(this, parentBuffer);
        }
    }

    /**
     * Applies to all buffers. Setting null brings back the logged leak warnings.
     */
    public static void setListener(MediaBufferListener listener) {
        MediaBuffer.listener = listener;
    }

    public BufferHistory getHistory() {
        return history;
    }

    private Timestamp2 mergeDuration(Timestamp2 duration, Timestamp2 newDuration) {

        if (!duration.isDefined()) {
            duration = newDuration;
        }

        checkArgument(Objects.equals(duration, newDuration), "duration %s does not match metadata in VideoFrame %s", duration, newDuration);

        return duration;
    }

    /**
     * After the check both values are equal, so returning newPts gives the same pts.
     */
    private Timestamp2 mergePts(Timestamp2 pts, Timestamp2 newPts) {

        if (!pts.isDefined()) {
            pts = newPts;
        }

        checkArgument(Objects.equals(pts, newPts), "PTS != FramePTS (%s != %s)", pts, newPts);

        return newPts;
    }

    /**
     * Returns the stored array, not a copy. Copies expose the root's array.
     */
    public ByteBuffer[] getBuffers() {
        if (parent != null) {
            return parent.getBuffers();
        }

        return buffers;
    }

    public ByteBuffer getBuffer(int index) {
        if (parent != null) {
            return parent.getBuffer(index);
        }

        // An out-of-range index gives null rather than an exception.
        if (index >= 0 && index < buffers.length) {
            return buffers[index];
        }

        return null;
    }

    public int getBufferCount() {
        if (parent != null) {
            return parent.getBufferCount();
        }

        return buffers.length;
    }

    /** Returns the presentation timestamp. */
    public Timestamp2 getPts() {
        return pts;
    }

    /** Returns the duration of the media stored in this buffer. */
    public Timestamp2 getDuration() {
        return duration;
    }

    /** Returns the media type stored in the buffer. */
    public MediaType getMediaType() {
        return mediaType;
    }

    /** Returns the only metadata object of the specified type or throws an IllegalArgumentException if none is present. */
    public final <T> T get(Class<T> type) {
        T res = getIfPresent(type);
        if (res != null) {
            return res;
        }

        throw new IllegalArgumentException("unsupported type '" + type + "', supported types are '" + allMetadata.keySet() + "'");
    }

    /** Returns the only metadata object of the specified type or null if none is present. */
    public final <T> T getIfPresent(Class<T> type) {
        // Lookup uses the exact class key. A subclass of a stored key is not found.
        return (T)allMetadata.get(type);
    }

    /** Returns all metadata in the specified metadata mode. */
    final ImmutableMap<Class<?>, Object> getMetadata(MetadataMode mode) {
        // Returns an immutable copy. A null mode throws.
        ImmutableMap.Builder<Class<?>, Object> builder = new ImmutableMap.Builder<>();

        if (mode == MetadataMode.CHECK) {
            return builder.putAll(checkedMetadata).build();
        }

        if (mode == MetadataMode.PROPAGATE) {
            return builder.putAll(propagatedMetadata).build();
        }

        throw new IllegalArgumentException("Unsupported metadata mode: '" + mode + "'");
    }

    /** Decrements this buffer's retain count. When it reaches zero the parent is released or the data is disposed. */
    public MediaBuffer release() {

        // Buffers without data are not counted, so release does nothing for them.
        if (!hasData) {
            return this;
        }

        lock.lock();
        try {
            // Releasing past zero fails instead of driving the count negative.
            checkState(!released, "Cannot release already released buffer");

            final long count = refCounter.decrement();
            // getRetainCount takes the same lock again, which works because the lock is reentrant.
            final Map<String, String> ctx = Collections.singletonMap("retain-count", "" + getRetainCount());

            // A buffer that owns its data records DISPOSE instead of its final RELEASE.
            if (history != null && (copySource == null || (copySource != null && count > 0))) {
                history.record("RELEASE", ctx);
            }

            if (count == 0) {
                this.released = true;

                // A copy gives back only its one reference on the root. The root disposes the data
                // when its own count reaches 0.
                if (parent != null) {
                    assert copySource == null;
                    parent.release();
                }

                if (copySource != null) {
                    assert parent == null;
                    copySource.dispose();

                    if (history != null) {
                        history.record("DISPOSE", ctx);
                    }

                    // Fires only for buffers with a Disposable, never for copies.
                    if (listener != null) {
                        listener.onBufferReleased(this);
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return this;
    }

    /** Increases this buffer's reference counter. This lets multiple consumers take ownership of the same buffer. */
    public MediaBuffer retain() {

        if (!this.hasData) {
            return this;
        }

        lock.lock();
        try {
            // A released buffer cannot be retained again.
            checkState(!released, "Cannot retain already released buffer");

            refCounter.increment();

            if (history != null) {
                Map<String, String> info = Collections.singletonMap("retain-count", "" + getRetainCount());
                history.record("RETAIN", info);
            }
        } finally {
            lock.unlock();
        }

        return this;
    }

    /** Returns the current retain counter for this buffer. */
    public long getRetainCount() {
        // Always 0 for buffers without data, even though the constructor incremented their
        // counter.
        if (!this.hasData) {
            return 0;
        }

        lock.lock();
        try {
            return refCounter.get();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("[MediaBuffer<%s> timestamp %s, duration %s, numBuffers: %s, retainCount: %s, numMetadata: %s]", mediaType, getPts(), getDuration(), getBufferCount(), getRetainCount(), allMetadata.size());
    }


}
