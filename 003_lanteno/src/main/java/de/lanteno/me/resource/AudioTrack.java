/*
 * One output audio track. It holds a channel layout, which is read and written through the
 * Container deserializer and serializer, plus the list of source track and channel mappings that
 * fill it.
 */
package de.lanteno.me.resource;

import de.lanteno.me.json.ContainerDeserializer;
import de.lanteno.me.json.ContainerSerializer;
import de.lanteno.media.av.ChannelLayout2;

import jakarta.annotation.Nonnull;

import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public record AudioTrack(
        @Nonnull
        @JsonDeserialize(using = ContainerDeserializer.class)
        @JsonSerialize(using = ContainerSerializer.class)
        ChannelLayout2 channelLayout,

        @Nonnull
        List<AudioChannelMapping> channels) {}
