/*
 * Collects the common properties of a media stream through chained setters, then hands itself to a
 * stream constructor in build, which reads the values back through the getters and the
 * package-visible extension map. fromStream seeds every field from an existing Stream2 so that a
 * copy can be edited. Subclasses pass their own type as T, so self() lets each setter return the
 * subclass and chains keep the subclass's methods. Duration, start time and the two indexes are
 * checked in their setters; the other fields take any value, null included.
 */
package de.lanteno.media.av.container.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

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
 * Base for stream builders.
 * 
 * @param <T> the concrete builder type
 */
public abstract class BaseStreamBuilder<T extends BaseStreamBuilder<T>>
{

  private Codec2 codec;

  private FourCC fourCC;

  private TimeBase timeBase;

  private long bitRate;

  /**
   * Duration starts out INVALID and startTime starts at ZERO; both setters reject null.
   */
  private TimeValue duration = TimeValue.INVALID;

  private TimeValue startTime = TimeValue.ZERO;

  private int index;

  private int sourceIndex;

  private URI uri;

  /**
   * Package-visible so DefaultStream's constructor can copy it directly; insertion order is kept,
   * and putting an existing key again keeps its first position.
   */
  final Map<Class<?>, Object> extensionTypes = new LinkedHashMap<>();

  /**
   * Fields are assigned directly, so the checks in setDuration, setStartTime, setIndex and
   * setSourceIndex are not applied here. Extensions already in the map stay unless the stream
   * lists the same type, whose value is then replaced.
   */
  public T fromStream(Stream2 stream)
  {
    codec = stream.getCodecType();
    fourCC = stream.getFourCC();
    timeBase = stream.getTimeBase();
    bitRate = stream.getBitRate();
    duration = stream.getStartTime();
    startTime = stream.getDuration();
    index = stream.getTrackId();
    sourceIndex = stream.getTrackIndex();
    uri = stream.getUri();
    for (Class<?> extensionType : stream.getAdapterTypes())
    {
      extensionTypes.put(extensionType, stream.unwrap(extensionType));
    }
    return self();
  }

  /**
   * A base stream gets MediaType.UNKNOWN and no validate call; subclasses override this to build
   * their typed stream.
   */
  public Stream2 build()
  {
    return new DefaultStream(this, MediaType.UNKNOWN);
  }

  public Codec2 getCodec()
  {
    return codec;
  }

  public T setCodec(Codec2 codec)
  {
    this.codec = codec;
    return self();
  }

  public FourCC getFourCC()
  {
    return fourCC;
  }

  public T setFourCC(FourCC fourCC)
  {
    this.fourCC = fourCC;
    return self();
  }

  public TimeBase getTimeBase()
  {
    return timeBase;
  }

  public T setTimeBase(TimeBase timeBase)
  {
    this.timeBase = timeBase;
    return self();
  }

  public long getBitRate()
  {
    return bitRate;
  }

  public T setBitRate(long bitRate)
  {
    this.bitRate = bitRate;
    return self();
  }

  public TimeValue getDuration()
  {
    return duration;
  }

  public T setDuration(TimeValue duration)
  {
    checkNotNull(duration, "duration is null");
    // Accepts an invalid value, an indefinite one, or a finite one not below zero; a finite value
    // of minus one fails the last test and throws IllegalArgumentException.
    checkArgument(
        !duration.isValid() || (duration.isIndefinite() || (duration.isFinite() && !duration.isLessThan(TimeValue.ZERO))),
        "duration %s is invalid", duration);
    this.duration = duration;
    return self();
  }

  public TimeValue getStartTime()
  {
    return startTime;
  }

  public T setStartTime(TimeValue startTime)
  {
    checkNotNull(startTime, "startTime is null");
    checkArgument(startTime.isFinite(), "startTime %s is not numeric", startTime);
    this.startTime = startTime;
    return self();
  }

  /**
   * @return the index
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * @param index the index to set
   */
  public T setIndex(int index)
  {
    checkArgument(index >= 0, "Illegal index: %s", index);
    this.index = index;
    return self();
  }

  /**
   * @return the sourceIndex
   */
  public int getSourceIndex()
  {
    return sourceIndex;
  }

  /**
   * @param sourceIndex the sourceIndex to set
   */
  public T setSourceIndex(int sourceIndex)
  {
    checkArgument(sourceIndex >= 0, "Illegal sourceIndex: %s", sourceIndex);
    this.sourceIndex = sourceIndex;
    return self();
  }

  /**
   * @return the uri
   */
  public URI getUri()
  {
    return uri;
  }

  /**
   * @param uri the uri to set
   */
  public T setUri(URI uri)
  {
    this.uri = uri;
    return self();
  }

  public T addExtensionType(Class<?> type, Object extension)
  {
    extensionTypes.put(type, extension);
    return self();
  }

  public T removeExtensionType(Class<?> type)
  {
    extensionTypes.remove(type);
    return self();
  }

  public ImmutableList<Class<?>> getExtensionTypes()
  {
    return ImmutableList.copyOf(extensionTypes.keySet());
  }

  @SuppressWarnings("unchecked")
  protected T self()
  {
    return (T)this;
  }

}
