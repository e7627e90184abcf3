/*
 * Input section of an analysis request: one or more URIs, plus an optional recursion flag,
 * container and CPL hints, and S3 connection settings. Its explicit canonical constructor resolves
 * a missing recursive flag to true before storing it, so recursive() is non-null on every
 * instance. The remaining components are stored unchanged.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * With ACCEPT_SINGLE_VALUE_AS_ARRAY, the JSON "uri": "a" is read as the one-element list ["a"],
 * the same as "uri": ["a"].
 */
public record AnalysisInput(
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        @Nonnull
        List<String> uri,

        @Nullable
        Boolean recursive,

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
    public AnalysisInput(
            @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            @Nonnull
            List<String> uri,

            @Nullable
            Boolean recursive,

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
    ) {
        // recursive defaults to true when not given
        var isRecursive = recursive != null ? recursive : true;
        this.uri = uri;
        // Storing isRecursive rather than the raw parameter is what turns a null from JSON into
        // true.
        this.recursive = isRecursive;
        this.containerHint = containerHint;
        this.cpl = cpl;
        this.s3AccessKeyId = s3AccessKeyId;
        this.s3SecretAccessKey = s3SecretAccessKey;
        this.s3SessionToken = s3SessionToken;
        this.s3Region = s3Region;
        this.s3Endpoint = s3Endpoint;
        this.s3PathStyleAccess = s3PathStyleAccess;
    }

    public static AnalysisInput of(@Nonnull List<String> uri) {
        // Besides recursive true, this sets s3PathStyleAccess to false rather than null.
        return new AnalysisInput(uri, true, null, null, null, null, null, null, null, false);
    }
}
