package de.lanteno.media.codec;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.StreamImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/** Builder for new {@link MediaBuffer}s. */
public class MediaBufferBuilder {

    /**
     * Left empty when a source is referenced, because a copy borrows the root's data.
     */
    private final List<ByteBuffer> data = new ArrayList<>();
    /**
     * The built buffer disposes this when its count reaches 0.
     */
    private Disposable disposable;
    /**
     * UNDEFINED lets the constructor take pts and duration from Sample or FrameParams metadata.
     */
    private Timestamp2 pts = Timestamp2.UNDEFINED;
    private Timestamp2 duration = Timestamp2.UNDEFINED;
    /**
     * UNKNOWN lets the metadata decide the type.
     */
    private MediaType mediaType = MediaType.UNKNOWN;
    private final Map<Class<?>, Object> propagatedMetadata = new LinkedHashMap<>();
    /** Metadata to check for existence and validity during creation. */
    private final Map<Class<?>, Object> checkedMetadata = new LinkedHashMap<>();
    /** Media buffer this builder has been loaded from. */
    private MediaBuffer source;
    /**
     * Once true, pts, duration, type and most CHECK metadata are locked.
     */
    private boolean fromSource;

    /** Creates a new builder from the specified source buffer with metadata copied from that buffer. */
    public static MediaBufferBuilder of(MediaBuffer source) {
        // A null mode copies both checked and propagated metadata.
        return of(source, null);
    }

    /** Creates a new builder from the specified source buffer with metadata of the specified type copied from that buffer.
     * @param metadataMode the mode of the metadata to copy, or null for all
     */
    public static MediaBufferBuilder of(MediaBuffer source, MetadataMode metadataMode) {
        MediaBufferBuilder res = new MediaBufferBuilder();

        // Only sources with data are referenced. Otherwise the built buffer has no parent and
        // needs its own buffers to carry data.
        if(source.getBuffers().length > 0) {
            // Referencing a source blocks setBuffers and setDisposable.
            res.source = source;
        }

        if (metadataMode == null || metadataMode == MetadataMode.CHECK) {
            ImmutableMap<Class<?>, Object> checkedMetadata = source.getMetadata(MetadataMode.CHECK);

            // copy checked metadata together with media type, duration and pts
            res.checkedMetadata.putAll(checkedMetadata);

            res.mediaType = source.getMediaType();

            res.duration = source.getDuration();
            res.pts = source.getPts();

            // checked values are now fixed by the source
            res.fromSource = true;
        }
        // Copying only PROPAGATE leaves type, pts and duration open to change.
        if(metadataMode == null || metadataMode == MetadataMode.PROPAGATE){
            ImmutableMap<Class<?>, Object> propagatedMetadata = source.getMetadata(MetadataMode.PROPAGATE);

            res.propagatedMetadata.putAll(propagatedMetadata);
        }

        return res;
    }

    /** Creates a new builder with propagated metadata copied from the specified source buffer. */
    public static MediaBufferBuilder propagating(MediaBuffer source) {

        // Unlike of(source, PROPAGATE), this references no source, so the new buffer must bring
        // its own data.
        MediaBufferBuilder res = new MediaBufferBuilder();

        ImmutableMap<Class<?>, Object> propagatedMetadata = source.getMetadata(MetadataMode.PROPAGATE);

        // copy propagated metadata
        res.propagatedMetadata.putAll(propagatedMetadata);

        return res;
    }

    /** Sets the data buffers without copying them. */
    public MediaBufferBuilder setBuffers(ByteBuffer... buffers) {

        // Empty arrays are rejected. A buffer without data is built by not calling this at all.
        checkArgument(buffers != null && buffers.length > 0);
        checkState(source == null, "Cannot change data of a copy-by-reference media buffer");
        // Replaces any buffers set earlier.
        this.data.clear();
        this.data.addAll(Arrays.asList(buffers));
        return this;
    }

    /** Sets the data buffers without copying them. */
    public MediaBufferBuilder setBuffers(Iterable<ByteBuffer> dataBuffers) {
        // An empty iterable fails in the array overload.
        return setBuffers(Iterables.toArray(dataBuffers, ByteBuffer.class));
    }

    /** Sets the object that disposes the data. It cannot be set when this builder references a source buffer. */
    public MediaBufferBuilder setDisposable(Disposable disposable) {

        checkNotNull(disposable);
        checkState(source == null, "Cannot change data of a copy-by-reference media buffer");
        this.disposable = disposable;
        return this;
    }

    /**
     * A null value removes the type from both modes. Otherwise the value is stored as CHECK.
     */
    public MediaBufferBuilder setMetadata(Class<?> type, Object md) {

        if (md == null) {
            checkedMetadata.remove(type);
            propagatedMetadata.remove(type);
            return this;
        }

        return setMetadata(type, md, MetadataMode.CHECK);
    }

    public MediaBufferBuilder setMetadata(Class<?> type, Object metadata, MetadataMode mode) {

        checkNotNull(type);
        checkNotNull(metadata);

        // The value must be an instance of its key class, so get(type) can cast it.
        checkArgument(type.isAssignableFrom(metadata.getClass()), "Metadata object %s is not a %s", metadata, type.getName());

        // setup plain metadata
        if (mode == MetadataMode.CHECK) {

            // After copying from a source, only a MediaTrack whose track is the same object as the
            // stored MediaTrack passes. Any other CHECK change fails.
            if(fromSource) {
                // setting new checked metadata violates checks
                if (metadata instanceof MediaTrack == false || ((StreamImpl) metadata).track != checkedMetadata.get(MediaTrack.class)) {
                    throw new IllegalStateException("Cannot change CHECK metadata without violating check constraints on the source " +
                            "buffer.");
                }
            }

            // If the same key is also propagated, the propagated value wins in the built buffer.
            checkedMetadata.put(type, metadata);

        } else if (mode == MetadataMode.PROPAGATE) {
            propagatedMetadata.put(type, metadata);
        } else {
            throw new IllegalArgumentException("Unsupported metadata mode: " + mode);
        }

        return this;
    }

    /** Sets the presentation timestamp for the buffer.
     * @throws IllegalStateException if checked values were copied from a source buffer
     * @see #setMetadata(Class, Object) */
    public MediaBufferBuilder setPts(Timestamp2 pts){
        checkState(!fromSource, "Cannot change pts without violating check constraints on the source buffer.");

        this.pts = pts;
        return this;
    }

    /** Sets the duration for the buffer.
     * @throws IllegalStateException if checked values were copied from a source buffer
     * @see #setMetadata(Class, Object) */
    public MediaBufferBuilder setDuration(Timestamp2 duration){
        checkState(!fromSource, "Cannot change duration without violating check constraints on the source buffer.");

        this.duration = duration;
        return this;
    }

    /** Sets the media type for the buffer.
     * @throws IllegalStateException if checked values were copied from a source buffer
     * @see #setMetadata(Class, Object) */
    public MediaBufferBuilder setMediaType(MediaType mediaType) {
        checkState(!fromSource, "Cannot change media-type without violating check constraints on the source buffer.");

        this.mediaType = mediaType;
        return this;
    }

    /** Creates a new MediaBuffer initialized with the builder's content and releases the source buffer. */
    public MediaBuffer buildAndReleaseSource(){
        // Build first so the new buffer retains the root before the source gives up its reference.
        // Otherwise shared data could be disposed in between.
        MediaBuffer buffer = build();
        if (source != null) {
            source.release();
        }
        return buffer;
    }

    /** Creates a new {@link MediaBuffer} initialized with the builder's content. The caller assumes ownership of the buffer and must release it later. */
    @Internal
    public MediaBuffer build() {

        // The metadata maps are passed without copying. Each call adds another reference on the
        // root.
        return new MediaBuffer(
                source,
                data.toArray(new ByteBuffer[data.size()]),
                disposable,
                pts,
                duration,
                mediaType,
                checkedMetadata,
                propagatedMetadata);
    }
}
