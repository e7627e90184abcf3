/*
 * Named audio channel layout with its ordered list of channel types; both are required.
 */
package de.lanteno.me.resource;

import de.lanteno.media.codec.ChannelType;

import jakarta.annotation.Nonnull;

import java.util.List;

public record AudioChannelLayout(
        @Nonnull
        String name,

        @Nonnull
        List<ChannelType> channels
) {}
