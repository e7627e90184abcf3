/*
 * Snapshots a BaseStreamBuilder into a read-only Stream2: the constructor copies every builder
 * field, converting times to the stream's time base, and the getters return the copies. Subclasses
 * pass their media type, add their own fields, call validate once everything is set, and reuse
 * describeFields in their toString.
 */
package de.lanteno.media.av.container.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.collect.ImmutableList;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stream base implementation.
 */
public class DefaultStream implements Stream2 {

	private MediaType mediaType;
	private Codec2 codec;
	private FourCC fourCC;
	/**
	 * Protected so that a subclass constructor can supply a time base when the builder had none.
	 */
	protected TimeBase timeBase;
	private long bitRate;
	private TimeValue duration;
	private TimeValue startTime;
	private int index;
	private int sourceIndex;
	private URI uri;
	private final Map<Class<?>, Object> extensionTypeMap = new LinkedHashMap<>();
	private ImmutableList<Class<?>> extensionTypeList;
	public Stream2 delegate;

	protected DefaultStream(BaseStreamBuilder<?> builder, MediaType mediaType) {
		super();
		this.mediaType = mediaType;
		codec = builder.getCodec();
		fourCC = builder.getFourCC();
		timeBase = builder.getTimeBase();
		bitRate = builder.getBitRate();
		// With a time base, duration and start time are converted with convertTo; without one they
		// are kept exactly as the builder holds them.
		duration = timeBase != null ? builder.getDuration().convertTo(timeBase) : builder.getDuration();
		startTime = timeBase != null ? builder.getStartTime().convertTo(timeBase) : builder.getStartTime();
		index = builder.getIndex();
		sourceIndex = builder.getSourceIndex();
		uri = builder.getUri();
		// The map is copied, so later changes to the builder's map do not reach this stream; the
		// extension objects themselves are shared.
		extensionTypeMap.putAll(builder.extensionTypes);
		extensionTypeList = ImmutableList.copyOf(extensionTypeMap.keySet());
	}

	/**
	 * Validate
	 * 
	 * @throws IllegalArgumentException
	 */
	protected void validate() {
		// Only the media type is checked here; the constructor does not call this, so each
		// subclass calls it after filling its own fields.
		checkArgument(mediaType != null, "No mediaType set!");
	}

	@Override
	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public Codec2 getCodecType() {
		return codec;
	}

	@Override
	public FourCC getFourCC() {
		return fourCC;
	}

	@Override
	public int getTrackId() {
		return index;
	}

	@Override
	public int getTrackIndex() {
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
	public URI getUri() {
		return uri;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> extensionClass) {
		// Returns null for a type that was never registered; the cast is unchecked, so a
		// mismatched value fails with ClassCastException where the caller uses the result.
		return (T) extensionTypeMap.get(extensionClass);
	}

	@Override
	public TimeValue getStartTime() {
		return duration;
	}

	@Override
	public TimeValue getDuration() {
		return startTime;
	}

	@Override
	public ImmutableList<Class<?>> getAdapterTypes() {
		return ImmutableList.copyOf(extensionTypeMap.keySet());
	}

	@Override
	public String getTitle() {
		// A media type named VIDEO with index 2 gives VIDEO (2).
		return mediaType.name() + " (" + String.valueOf(index) + ")";
	}

	@Override
	public String toString() {
		return "Stream[" + describeFields() + "]";
	}

	protected String describeFields() {
		return   "mediaType=" + mediaType
				+ ", codec=" + codec
				+ ", fourCC=" + fourCC
				+ ", timeBase=" + timeBase
				+ ", bitRate=" + bitRate
				+ ", duration=" + duration
				+ ", startTime=" + startTime
				+ ", index=" + index
				+ ", sourceIndex=" + sourceIndex
				+ ", uri=" + LogFormatter.describe((Object) uri)
				+ ", extensionTypes=" + extensionTypeList;
	}

}
