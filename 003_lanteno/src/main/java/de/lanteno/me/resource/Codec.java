/*
 * Codec description for V2 stream metadata. The FourCC is written via its toString, and
 * NON_DEFAULT inclusion omits components that Jackson considers default instead of writing them.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.lanteno.media.av.FourCC;

import jakarta.annotation.Nonnull;

import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.ToStringSerializer;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public record Codec(
        @Nonnull
        String name,

        @JsonSerialize(using = ToStringSerializer.class)
        FourCC fourCC,

        String profile,

        boolean profileFromHeuristics,

        String level,

        CodecFamily family
) {}
