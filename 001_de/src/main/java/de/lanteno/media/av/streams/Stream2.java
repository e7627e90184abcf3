/*
 * Common interface of audio, video, text and data streams: track id and index, codec type, FourCC,
 * timing, bit rate, URI, title and adapter access.
 */
package de.lanteno.media.av.streams;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;

import javax.annotation.Nonnull;

public interface Stream2 {
    /**
     * The time base used by default is the INDEFINITE time value.
     */
    public static final TimeValue DEFAULT_TIME_BASE = TimeValue.INDEFINITE;
    /**
     * A value of -1 marks an unset numeric property.
     */
    public static final long UNSET = -1;

    MediaType getMediaType();

    Codec2 getCodecType();

    int getTrackId();

    int getTrackIndex();

    FourCC getFourCC();

    TimeValue getStartTime();

    /**
     * Implementations must return a duration here, never null.
     */
    @Nonnull
    TimeValue getDuration();

    TimeBase getTimeBase();

    long getBitRate();

    URI getUri();

    String getTitle();

    <T> T unwrap(Class<T> cls);

    ImmutableList<Class<?>> getAdapterTypes();
}
