package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Input of a metadata extraction; uri also accepts a single string.
 */
public record MetaDataExtractionInput(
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
        Boolean s3PathStyleAccess,

        @Nullable
        Boolean includeDescriptiveMetadata
) implements FolderMediaContainerInput {
}
