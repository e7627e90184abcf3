/*
 * Common view of one track in a container: media type, codec, index and source index, start time
 * and duration, bitrate, URI and language. unwrap gives access to the implementation types that
 * getUnwrapTypes lists.
 */
package de.lanteno.media.av.info;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;

import java.net.URI;

public interface MediaTrack {

    /**
     * -1 marks a time value that is not set.
     */
    long UNSET_TIME = -1L;
    /**
     * Timestamp2.MAX_VALUE marks a ratio that is not set, so compare against this constant and not
     * against zero.
     */
    Timestamp2 UNSET_RATIO = Timestamp2.MAX_VALUE;

    MediaType getMediaType();

    Codec getCodec();

    int getIndex();

    int getSourceIndex();

    FourCC getFormat();

    Timestamp2 getStartTime();

    Timestamp2 getDuration();

    TimeBase getMetadata();

    long getBitrate();

    URI getUri();

    String getLanguage();

    <T> T unwrap(Class<T> clazz);

    ImmutableList<Class<?>> getUnwrapTypes();
}
