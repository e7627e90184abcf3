/*
 * Gathers every setting of a thumbnail request in one record so it can be bound from one flat
 * source, then splits it into the separate input and output records the extraction works with.
 * Each split copies components by position, so the argument order must follow the constructor
 * order of the target record.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Input and output settings of a thumbnail request in one flat form, as query parameters or JSON.
 * outputUri and filename name where a thumbnail job writes its result.
 */
public record ThumbnailInputAndOutput(
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        @Nonnull
        List<String> uri,
        @Nullable String time,
        @Nullable Integer frames,
        @Nullable String containerHint,
        @Nullable String cpl,
        @Nullable String s3AccessKeyId,
        @Nullable String s3SecretAccessKey,
        @Nullable String s3SessionToken,
        @Nullable String s3Region,
        @Nullable String s3Endpoint,
        @Nullable Boolean s3PathStyleAccess,
        @Nullable String cameraLut,
        @Nullable String creativeLut,
        @Nullable Integer size,
        @Nullable Integer width,
        @Nullable Integer height,
        @Nullable Float quality,
        @Nullable ThumbnailOutput.Format format,
        @Nullable ThumbnailOutput.Sizing sizing,
        @Nullable Stitch stitch,
        @Nullable String outputUri,
        @Nullable String filename
) {

    public ThumbnailInput toThumbnailInput() {
        // Values are copied unchanged, so s3PathStyleAccess may stay null here, unlike
        // ThumbnailInput.of, which sets it to false.
        return new ThumbnailInput(time, frames, uri, containerHint, cpl, s3AccessKeyId, s3SecretAccessKey,
                                  s3SessionToken, s3Region, s3Endpoint, s3PathStyleAccess);
    }

    public ThumbnailOutput toThumbnailOutput() {
        // Only the LUT, size, quality, format, sizing, stitch and target settings go to the output
        // side; the media and S3 settings stay with the input.
        return new ThumbnailOutput(cameraLut, creativeLut, size, width, height, quality, format, sizing, stitch,
                                   outputUri, filename);
    }
}
