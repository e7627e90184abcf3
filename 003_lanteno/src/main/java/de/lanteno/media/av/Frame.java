package de.lanteno.media.av;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableMap;

import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference-counted media payload (one or more byte buffers) with its timing, media type and
 * metadata keyed by class. Metadata is kept in two parts: CHECK metadata fixes what a copy may
 * not change, PROPAGATE metadata passes on to frames derived from this one. Frames are made by
 * MediaBufferBuilder. A frame that is a copy of another shares its data and retains it until the
 * copy is released; the last release of a frame that owns its data runs its releaser.
 */
public class Frame {

    /** Which part of the metadata a key belongs to. */
    public enum Propagation {
        CHECK,
        PROPAGATE
    }

    /** Frees the native or pooled storage behind a frame's buffers. */
    @FunctionalInterface
    public interface Filter {
        void dispose();
    }

    /** Something a filter pulls its next frame from. */
    public interface PullSource {
        Frame pullBuffer();
    }

    /** A source of frames for the stream workers. */
    public interface BufferSource {
        Frame pullBuffer();
    }

    /** A receiver of frames. */
    public interface BufferSink {
        void pushBuffer(Frame buffer);
    }

    /** Marks a method that hands out or takes over frames, for tracing their lifetime. */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Traced {
    }

    /** Marks a method that creates new frames. */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Producer {
    }

    private final Frame parent;
    private final ByteBuffer[] buffers;
    private final Filter releaser;
    private final RationalTime pts;
    private final RationalTime duration;
    private final MediaType mediaType;
    private final Map<Class<?>, Object> checkedMetadata;
    private final Map<Class<?>, Object> propagatedMetadata;
    private final Map<Class<?>, Object> metadata;
    private final Lock lock = new ReentrantLock();
    private boolean refCounted;
    private boolean released;
    private long retainCount;

    /**
     * The media type is taken from the Track metadata when it is UNKNOWN; a conflict is rejected.
     * Frames with data default to FlowControl.DATA and are reference counted, starting at one.
     * Flow-control frames (EOS, SKIP, ...) carry no data and are not counted.
     */
    Frame(Frame parent, ByteBuffer[] buffers, Filter releaser, RationalTime pts, RationalTime duration,
          MediaType mediaType, Map<Class<?>, Object> checkedMetadata, Map<Class<?>, Object> propagatedMetadata) {
        checkNotNull(mediaType);
        checkNotNull(buffers);

        // a copy of a copy points straight at the owner of the data
        while (parent != null && parent.parent != null) {
            parent = parent.parent;
        }
        this.parent = parent;
        this.buffers = buffers;
        this.releaser = releaser;
        this.checkedMetadata = new LinkedHashMap<>(checkedMetadata);
        this.propagatedMetadata = new LinkedHashMap<>(propagatedMetadata);

        // PROPAGATE entries override CHECK entries with the same key
        metadata = new LinkedHashMap<>(checkedMetadata);
        metadata.putAll(propagatedMetadata);

        boolean flowControlSet = false;
        for (Class<?> key : metadata.keySet()) {
            Object value = metadata.get(key);
            if (Track.class.isAssignableFrom(key)) {
                MediaType streamMediaType = ((Track) value).getMediaType();
                checkArgument(mediaType == MediaType.UNKNOWN || mediaType == streamMediaType,
                        "MediaType != Stream MediaType (%s != %s)", mediaType, streamMediaType);
                mediaType = streamMediaType;
            } else if (FlowControl.class.isAssignableFrom(key)) {
                flowControlSet = true;
                refCounted = value == FlowControl.DATA;
            }
        }
        if (!flowControlSet && (parent != null || buffers.length > 0)) {
            this.propagatedMetadata.put(FlowControl.class, FlowControl.DATA);
            metadata.put(FlowControl.class, FlowControl.DATA);
            refCounted = true;
        }
        if (!refCounted) {
            checkArgument(parent == null && buffers.length == 0, "no data must be present if flow-control != DATA");
        }

        this.pts = pts;
        this.duration = duration;
        this.mediaType = mediaType;

        // the parent stays alive until this copy is released
        if (parent != null) {
            parent.retain();
        }
        retainCount = 1;
    }

    /** Copies delegate to the frame that owns the data. */
    public ByteBuffer[] getBuffers() {
        return parent != null ? parent.getBuffers() : buffers;
    }

    /** The buffer at the index, or null when there is none. */
    public ByteBuffer getBuffer(int index) {
        ByteBuffer[] all = getBuffers();
        return index >= 0 && index < all.length ? all[index] : null;
    }

    public int getBufferCount() {
        return getBuffers().length;
    }

    public RationalTime getPts() {
        return pts;
    }

    public RationalTime getTimestamp() {
        return pts;
    }

    public RationalTime getDuration() {
        return duration;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /** The metadata of the given class (exact key); throws when it is missing. */
    public final <T> T getMetadata(Class<T> type) {
        T result = findMetadata(type);
        if (result != null) {
            return result;
        }
        throw new IllegalArgumentException("unsupported type '" + type + "', supported types are '" + metadata.keySet() + "'");
    }

    /** The metadata of the given class (exact key), or null. */
    @SuppressWarnings("unchecked")
    public final <T> T findMetadata(Class<T> type) {
        return (T) metadata.get(type);
    }

    public final <T> T getExtension(Class<T> type) {
        return getMetadata(type);
    }

    public final <T> T getSideData(Class<T> type) {
        return getMetadata(type);
    }

    public final <T> T getAttachment(Class<T> type) {
        return getMetadata(type);
    }

    public final <T> T getAttribute(Class<T> type) {
        return getMetadata(type);
    }

    public final <T> T findExtension(Class<T> type) {
        return findMetadata(type);
    }

    public final <T> T getMetadataOrNull(Class<T> type) {
        return findMetadata(type);
    }

    /** A snapshot of one part of the metadata. */
    public final ImmutableMap<Class<?>, Object> getMetadata(Propagation mode) {
        checkNotNull(mode);
        return ImmutableMap.copyOf(mode == Propagation.CHECK ? checkedMetadata : propagatedMetadata);
    }

    /**
     * Does nothing for frames that are not reference counted. At zero a copy releases the frame it
     * shares data with and a frame that owns its data runs its releaser; any further release or
     * retain then throws IllegalStateException.
     */
    public Frame release() {
        if (!refCounted) {
            return this;
        }
        lock.lock();
        try {
            checkState(!released, "Cannot release already released buffer");
            retainCount--;
            if (retainCount == 0) {
                released = true;
                if (parent != null) {
                    parent.release();
                } else if (releaser != null) {
                    releaser.dispose();
                }
            }
        } finally {
            lock.unlock();
        }
        return this;
    }

    public Frame retain() {
        if (!refCounted) {
            return this;
        }
        lock.lock();
        try {
            checkState(!released, "Cannot retain already released buffer");
            retainCount++;
        } finally {
            lock.unlock();
        }
        return this;
    }

    public Frame ref() {
        return retain();
    }

    /** 0 for frames that are not reference counted. */
    public long getRetainCount() {
        if (!refCounted) {
            return 0;
        }
        lock.lock();
        try {
            return retainCount;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("[Frame<%s> timestamp %s, duration %s, numBuffers: %s, retainCount: %s, numMetadata: %s]",
                mediaType, pts, duration, getBufferCount(), getRetainCount(), metadata.size());
    }
}
