/*
 * Second-generation metadata record. schemaVersion is the only component marked non-null, fileSize
 * is added, and format moves to the front. Duration, start time and time code use this package's
 * Duration, StartTime and TimeCodeV2 types instead of LongRational fields with custom serializers.
 * The meta component is written under the JSON key _meta. As in AVMetaData, three of factories
 * copy an existing instance into a new one, replacing only the container info, only the meta
 * block, or both. Lists and the map are handed over by reference and stay shared.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public record AVMetaDataV2(
        @Nonnull
        String schemaVersion,

        @Nullable
        String format,

        @Nullable
        Long fileSize,

        @Nullable
        Long bitRate,

        @Nullable
        Duration duration,

        @Nullable
        StartTime startTime,

        @Nullable
        TimeCodeV2 timeCode,

        @Nullable
        ZonedDateTime acquisitionTimestamp,

        @Nullable
        List<VideoStreamMetaDataV2> videoStreams,

        @Nullable
        List<AudioStreamMetaDataV2> audioStreams,

        @Nullable
        ContainerInfoV2 containerInfo,

        @Nullable
        Map<String, Object> additionalMetaData,

        @JsonProperty("_meta")
        @Nullable
        ResponseMeta meta
) implements MediaMetaData {
    /**
     * The canonical constructor is positional, so the argument order here must match the record
     * header exactly. Adding a component means updating all three factories.
     */
    public static AVMetaDataV2 of(AVMetaDataV2 avMetaData, @Nullable ContainerInfoV2 newContainerInfo) {
        return new AVMetaDataV2(
                avMetaData.schemaVersion(),
                avMetaData.format(),
                avMetaData.fileSize(),
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                newContainerInfo,
                avMetaData.additionalMetaData(),
                avMetaData.meta()
        );
    }

    /**
     * As in AVMetaData, a bare null second argument is ambiguous between this overload and the
     * ContainerInfoV2 one.
     */
    public static AVMetaDataV2 of(AVMetaDataV2 avMetaData, @Nullable ResponseMeta newMeta) {
        return new AVMetaDataV2(
                avMetaData.schemaVersion(),
                avMetaData.format(),
                avMetaData.fileSize(),
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                avMetaData.containerInfo(),
                avMetaData.additionalMetaData(),
                newMeta
        );
    }

    public static AVMetaDataV2 of(AVMetaDataV2 avMetaData, @Nullable ContainerInfoV2 newContainerInfo, @Nullable ResponseMeta newMeta) {
        return new AVMetaDataV2(
                avMetaData.schemaVersion(),
                avMetaData.format(),
                avMetaData.fileSize(),
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                newContainerInfo,
                avMetaData.additionalMetaData(),
                newMeta
        );
    }
}
