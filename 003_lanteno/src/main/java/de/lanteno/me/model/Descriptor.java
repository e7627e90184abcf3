/*
 * Record grouping a format, a duration, a timing and a free-form attribute map.
 */
package de.lanteno.me.model;

import de.lanteno.media.av.stream.Extensible;

import java.util.Map;

public record Descriptor(
        Extensible format,
        Long duration,
        Timing timing,
        Map<String, Object> attributes
) {
}
