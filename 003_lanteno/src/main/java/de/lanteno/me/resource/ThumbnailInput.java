package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Input of a thumbnail extraction: the media, and either a time value or a number of frames to
 * pick. Without both the default frame is used.
 */
public record ThumbnailInput(
        @Nullable
        String time,

        @Nullable
        Integer frames,

        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        @Nonnull
        List<String> uri,

        @Nullable
        String containerHint,

        @Nullable
        String cpl,

        @Nullable
        String s3AccessKeyId,

        @Nullable
        String s3SecretAccessKey,

        @Nullable
        String s3SessionToken,

        @Nullable
        String s3Region,

        @Nullable
        String s3Endpoint,

        @Nullable
        Boolean s3PathStyleAccess
) implements FolderMediaContainerInput {

    public static ThumbnailInput of(@Nonnull List<String> uri) {
        return of(null, uri);
    }

    public static ThumbnailInput of(@Nullable String time, @Nonnull List<String> uri) {
        return new ThumbnailInput(time, null, uri, null, null, null, null, null, null, null, false);
    }
}
