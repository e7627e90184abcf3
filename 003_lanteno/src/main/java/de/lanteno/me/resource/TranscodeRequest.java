/*
 * A transcoding job: one input and one or more outputs; a single JSON output object is read as a
 * one-element list.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nonnull;

import java.util.List;

public record TranscodeRequest(@Nonnull TranscodingInput input,
                               @Nonnull @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                               List<TranscodingOutput> output) {
}
