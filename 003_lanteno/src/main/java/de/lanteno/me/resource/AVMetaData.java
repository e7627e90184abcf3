/*
 * Immutable record of container-level audio/video metadata that Jackson reads and writes. Duration
 * and start time are LongRational values that pass through the custom LongRational serializer and
 * deserializer, and the meta component is stored under the JSON key _meta. Every component may be
 * null. The three of factories build a new record from an existing one: they copy every component
 * and swap in a new container info, a new meta block, or both. The list and map references are
 * passed on unchanged, so the copy shares them with its source.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.lanteno.math.LongRational;
import de.lanteno.me.json.LongRationalDeserializer;
import de.lanteno.me.json.LongRationalSerializer;

import jakarta.annotation.Nullable;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public record AVMetaData(
        @Nullable
        Long bitRate,

        @Nullable
        @JsonSerialize(using = LongRationalSerializer.class)
        @JsonDeserialize(using = LongRationalDeserializer.class)
        LongRational duration,

        @Nullable
        @JsonSerialize(using = LongRationalSerializer.class)
        @JsonDeserialize(using = LongRationalDeserializer.class)
        LongRational startTime,

        @Nullable
        TimeCode timeCode,

        @Nullable
        ZonedDateTime acquisitionTimestamp,

        @Nullable
        List<VideoStreamMetaData> videoStreams,

        @Nullable
        List<AudioStreamMetaData> audioStreams,

        @Nullable
        ContainerInfo containerInfo,

        @Nullable
        Map<String, Object> additionalMetaData,

        @JsonProperty("_meta")
        @Nullable
        ResponseMeta meta,

        @Nullable
        String format
) implements MediaMetaData {
    /**
     * A call such as of(x, null) with a bare null literal does not compile, because it matches
     * both two-argument overloads. Cast the null to ContainerInfo or ResponseMeta to pick one.
     */
    public static AVMetaData of(AVMetaData avMetaData, @Nullable ContainerInfo newContainerInfo) {
        return new AVMetaData(
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                newContainerInfo,
                avMetaData.additionalMetaData(),
                avMetaData.meta(),
                avMetaData.format()
        );
    }

    public static AVMetaData of(AVMetaData avMetaData, @Nullable ResponseMeta newMeta) {
        return new AVMetaData(
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                avMetaData.containerInfo(),
                avMetaData.additionalMetaData(),
                newMeta,
                avMetaData.format()
        );
    }

    /**
     * Replaces containerInfo and meta in one step. This avoids the intermediate record that
     * chaining the two single-argument overloads would create.
     */
    public static AVMetaData of(AVMetaData avMetaData, @Nullable ContainerInfo newContainerInfo, @Nullable ResponseMeta newMeta) {
        return new AVMetaData(
                avMetaData.bitRate(),
                avMetaData.duration(),
                avMetaData.startTime(),
                avMetaData.timeCode(),
                avMetaData.acquisitionTimestamp(),
                avMetaData.videoStreams(),
                avMetaData.audioStreams(),
                newContainerInfo,
                avMetaData.additionalMetaData(),
                newMeta,
                avMetaData.format()
        );
    }
}
