/*
 * Collects the common properties of a media track in a chainable builder and turns them into a
 * Track snapshot. Callers either fill the builder through setters or seed it from an existing
 * Track with copyFrom. They then call build, which passes the builder to the StreamImpl
 * constructor; that constructor reads each value back through the getters and copies the extension
 * map. Subclasses bind the type parameter to themselves so setters return the concrete builder,
 * and they extend StreamImpl with media-specific fields while reusing its validate and
 * describeFields. Setters that check their input reject bad values when they are called, not at
 * build time.
 */
package de.lanteno.media.av.builder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.AttachmentKind;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The self-referential type parameter T lets each setter return the subclass type through self(),
 * so a chain of calls keeps access to the subclass setters.
 */
public abstract class StreamBuilder<T extends StreamBuilder<T>> {

    private Codec2 codec;
    private FourCC fourCC;
    private TimeBase timeBase;
    private long bitRate;
    /**
     * An unset duration is represented by INVALID rather than null, and setDuration accepts
     * INVALID as well.
     */
    private RationalTime duration = RationalTime.INVALID;
    private RationalTime startTime = RationalTime.ZERO;
    private int index;
    private int sourceIndex;
    private ImmutableList<AttachmentKind> flags = ImmutableList.of();
    private URI uri;

    // Extensions
    private final Map<Class<?>, Object> extensionTypes = new LinkedHashMap<>();

    /**
     * Overwrites every scalar field from the track without running the setter checks, so a
     * negative index or a non-finite start time in the source is taken as is. Extensions are
     * merged into the existing map rather than replacing it, so entries put earlier under other
     * classes survive the copy.
     */
    public T copyFrom(Track stream) {
        this.codec = stream.getCodec();
        this.fourCC = stream.getFourCC();
        this.timeBase = stream.getTimeBase();
        this.bitRate = stream.getBitRate();
        this.duration = stream.getDurationPts();
        this.startTime = stream.getStartPts();
        this.index = stream.getIndex();
        this.sourceIndex = stream.getSourceIndex();
        // Copies the source's attachment kinds into an immutable list, so later changes to the
        // source list do not reach this builder.
        this.flags = ImmutableList.copyOf(stream.getAttachmentKinds());
        this.uri = stream.getUri();

        for (Class<?> extensionType : stream.getExtensionTypes()) {
            this.extensionTypes.put(extensionType, stream.getExtension(extensionType));
        }

        return self();
    }

    /**
     * The base builder yields a StreamImpl tagged MediaType.UNKNOWN and does not call validate;
     * subclasses override this to supply their own media type and checks.
     */
    public Track build() {
        return new StreamImpl(this, MediaType.UNKNOWN);
    }

    public Codec2 getCodec() {
        return codec;
    }

    public T setCodec(Codec2 codec) {
        this.codec = codec;
        return self();
    }

    public FourCC getFourCC() {
        return fourCC;
    }

    public T setFourCC(FourCC fourCC) {
        this.fourCC = fourCC;
        return self();
    }

    public TimeBase getTimeBase() {
        return timeBase;
    }

    public T setTimeBase(TimeBase timeBase) {
        this.timeBase = timeBase;
        return self();
    }

    public long getBitRate() {
        return bitRate;
    }

    public T setBitRate(long bitRate) {
        this.bitRate = bitRate;
        return self();
    }

    public RationalTime getDuration() {
        return duration;
    }

    public T setDuration(RationalTime duration) {
        // Accepts three kinds of value: INVALID (not valid), MAX_TIME, or a finite time at or
        // after zero. Negative or other non-finite times throw IllegalArgumentException, and null
        // throws NullPointerException.
        checkNotNull(duration, "duration is null");
        checkArgument(
                !duration.isValid() ||
                        duration.isMaxTime() ||
                        (duration.isFinite() && !duration.isBefore(RationalTime.ZERO)),
                "duration %s is invalid",
                duration);
        this.duration = duration;
        return self();
    }

    public RationalTime getStartTime() {
        return startTime;
    }

    public T setStartTime(RationalTime startTime) {
        checkNotNull(startTime, "startTime is null");
        // Unlike duration, start time has no INVALID escape: it must be finite, though nothing
        // stops it from being negative.
        checkArgument(startTime.isFinite(), "startTime %s is not numeric", startTime);
        this.startTime = startTime;
        return self();
    }

    public int getIndex() {
        return index;
    }

    public T setIndex(int index) {
        // A negative index throws IllegalArgumentException; zero is allowed and is the default.
        checkArgument(index >= 0, "Illegal index: %s", index);
        this.index = index;
        return self();
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public T setSourceIndex(int sourceIndex) {
        checkArgument(sourceIndex >= 0, "Illegal sourceIndex: %s", sourceIndex);
        this.sourceIndex = sourceIndex;
        return self();
    }

    /**
     * Rebuilds the immutable list with the new flag at the end, so insertion order is kept and
     * duplicates are not filtered out. A null flag makes the Guava builder throw
     * NullPointerException.
     */
    public T addFlag(AttachmentKind flag) {
        this.flags = ImmutableList.<AttachmentKind>builder().addAll(this.flags).add(flag).build();
        return self();
    }

    /**
     * @see #addFlag(AttachmentKind)
     */
    public List<AttachmentKind> getFlags() {
        // Returns an immutable list, so callers cannot change the builder's flags through it.
        return ImmutableList.copyOf(flags);
    }

    public URI getUri() {
        return uri;
    }

    public T setUri(URI uri) {
        this.uri = uri;
        return self();
    }

    /**
     * Keyed by class: a second put for the same class replaces the value but keeps the key's
     * original position in the insertion-ordered map, and getExtensionTypes and the built track
     * report keys in that order.
     */
    public T putExtensionType(Class<?> extensionType, Object extension) {
        extensionTypes.put(extensionType, extension);
        return self();
    }

    public T removeExtensionType(Class<?> extensionType) {
        extensionTypes.remove(extensionType);
        return self();
    }

    /**
     * Takes a snapshot of the keys at call time, so later puts or removals do not change the
     * returned list.
     */
    public ImmutableList<Class<?>> getExtensionTypes() {
        return ImmutableList.copyOf(extensionTypes.keySet());
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    /**
     * Base Track implementation that copies the builder's values at construction, so later builder
     * edits do not reach it. Extension values and other referenced objects are shared, not cloned.
     */
    public static class StreamImpl implements Track {

        private MediaType mediaType;
        private Codec2 codec;
        private FourCC fourCC;
        /**
         * Protected and non-final so that a subclass constructor can set a time base after this
         * constructor has run, as VideoStream does.
         */
        protected TimeBase timeBase;
        private long bitRate;
        private RationalTime duration;
        private RationalTime startTime;
        private int index;
        private int sourceIndex;
        private final ImmutableList<AttachmentKind> flags;
        private URI uri;

        /**
         * The track's own copy of the builder's extension map, filled in the constructor;
         * getExtension reads from it.
         */
        private final Map<Class<?>, Object> extensions = new LinkedHashMap<>();
        /**
         * A key snapshot taken at construction and used only by describeFields; getExtensionTypes
         * builds its list from the map instead.
         */
        private ImmutableList<Class<?>> extensionTypes;
        public Track delegate;

        protected StreamImpl(StreamBuilder builder, MediaType mediaType) {
            this.mediaType = mediaType;
            this.codec = builder.getCodec();
            this.fourCC = builder.getFourCC();
            this.timeBase = builder.getTimeBase();
            this.bitRate = builder.getBitRate();
            // Both times are re-expressed in the builder's time base through convertTo when one is
            // set, and are otherwise stored as given. A subclass that fills timeBase only after
            // this point therefore leaves these two values in their original units.
            this.duration = (timeBase != null ? builder.getDuration().convertTo(timeBase) : builder.getDuration());
            this.startTime = (timeBase != null ? builder.getStartTime().convertTo(timeBase) : builder.getStartTime());
            this.index = builder.getIndex();
            this.sourceIndex = builder.getSourceIndex();
            this.flags = ImmutableList.copyOf(builder.getFlags());
            this.uri = builder.getUri();

            // Copies the entries into the track's own map, so later puts or removals on the
            // builder leave this track unchanged.
            extensions.putAll(builder.extensionTypes);
            this.extensionTypes = ImmutableList.copyOf(this.extensions.keySet());
        }

        /**
         * The base check only requires a media type. The StreamImpl constructor does not call it,
         * so each subclass constructor invokes it, with its overrides, after all fields are set.
         */
        protected void validate() {
            checkArgument(this.mediaType != null, "No mediaType set!");
        }

        @Override
        public MediaType getMediaType() {
            return mediaType;
        }

        @Override
        public Codec2 getCodec() {
            return codec;
        }

        @Override
        public FourCC getFourCC() {
            return fourCC;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getSourceIndex() {
            return sourceIndex;
        }

        @Override
        public TimeBase getTimeBase() {
            return timeBase;
        }

        @Override
        public long getBitRate() {
            return bitRate;
        }

        @Override
        public List<AttachmentKind> getAttachmentKinds() {
            return flags;
        }

        @Override
        public URI getUri() {
            return uri;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getExtension(Class<T> extensionType) {
            // Returns null when no extension of that class is stored. The cast is unchecked, so a
            // value stored under a mismatched class fails only where the caller uses the result.
            return (T)extensions.get(extensionType);
        }

        @Override
        public RationalTime getDurationPts() {
            return duration;
        }

        @Override
        public RationalTime getStartPts() {
            return startTime;
        }

        @Override
        public String getTitle() {
            // Built from the media type's name and the index in parentheses; a null mediaType
            // would throw NullPointerException here.
            return mediaType.name() + " (" + index + ")";
        }

        @Override
        public ImmutableList<Class<?>> getExtensionTypes() {
            return ImmutableList.copyOf(extensions.keySet());
        }

        /**
         * Shared field listing that subclass toString methods wrap in their own prefix and then
         * extend.
         */
        protected String describeFields() {
            return
                    "mediaType="            + mediaType +
                    ", codec="              + codec +
                    ", fourCC="             + fourCC +
                    ", timeBase="            + timeBase +
                    ", bitRate="            + bitRate +
                    ", duration="           + duration +
                    ", startTime="          + startTime +
                    ", index="              + index +
                    ", sourceIndex="        + sourceIndex +
                    ", flags="              + flags.toString() +
                    ", uri="                + ObjectLabels.label((Object) uri) +
                    ", extensionTypes="     + extensionTypes
                    ;
        }

        @Override
        public String toString() {
            return "Stream[" + describeFields() + "]";
        }
    }
}
