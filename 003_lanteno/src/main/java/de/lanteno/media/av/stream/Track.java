/*
 * Common contract for every track in a media file: media type, codec, indices, timing, bit rate,
 * attachment kinds, URI, title and typed extensions. Subtypes for video, audio and data supply
 * getCodec from their own codec getter.
 */
package de.lanteno.media.av.stream;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.List;

public interface Track  {

    /**
     * -1 marks a timestamp that is not set.
     */
    long UNSET_TIMESTAMP = -1;
    /**
     * The maximum RationalTime stands for a time base that is not set.
     */
    RationalTime UNSET_TIME_BASE = RationalTime.MAX_TIME;

    MediaType getMediaType();

    Codec2 getCodec();

    int getIndex();

    int getSourceIndex();

    FourCC getFourCC();

    RationalTime getDurationPts();

    /**
     * Callers rely on a non-null start time.
     */
    @Nonnull
    RationalTime getStartPts();

    TimeBase getTimeBase();

    long getBitRate();

    /**
     * Expects getAttachmentKinds to return a non-null list; a null list throws
     * NullPointerException.
     */
    default boolean hasAttachmentKind(final AttachmentKind kind) {
        return this.getAttachmentKinds().contains(kind);
    }

    List<AttachmentKind> getAttachmentKinds();

    URI getUri();

    String getTitle();

    <T> T getExtension(Class<T> type);

    ImmutableList<Class<?>> getExtensionTypes();

}
