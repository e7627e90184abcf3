package de.lanteno.me.metadata2;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class MetaUtils {

    /**
     * Enums become their toString text and strings are trimmed, so values from both maps are
     * stored alike. Other values, including null, pass through unchanged.
     */
    static Object normalizeValue(final Object val) {
        return val instanceof Enum<?>
                ? val.toString()
                : val instanceof String ? ((String) val).trim() : val;
    }

    /**
     * Values of 0 or less, such as the -1 sentinel, mean no timestamp and give null. Positive
     * values are epoch millis shown in UTC.
     */
    static ZonedDateTime toZonedDateTime(final long millis) {
        return millis <= 0 ? null : ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    /**
     * Merges two metadata maps into a single map with normalized values. Values from the second map take precedence if present.
     *
     * @param v1Meta the first metadata map
     * @param v2Meta the second metadata map
     * @return merged map with all keys from both inputs, or null if both are null
     */
    static Map<String, Object> mergeMaps(final Map<String, Object> v1Meta, final Map<String, Object> v2Meta) {
        // The result is null only when both inputs are null; an empty input still yields an empty
        // map. The second map is copied last, so its values win for equal keys.
        Map<String, Object> mergedMeta = null;
        if (v1Meta != null) {
            mergedMeta = new HashMap<>();
            for (Map.Entry<String, Object> entry : v1Meta.entrySet()) {
                mergedMeta.put(entry.getKey(), normalizeValue(entry.getValue()));
            }
        }

        if (v2Meta != null) {
            if (mergedMeta == null) {
                mergedMeta = new HashMap<>();
            }
            for (Map.Entry<String, Object> entry : v2Meta.entrySet()) {
                mergedMeta.put(entry.getKey(), normalizeValue(entry.getValue()));
            }
        }

        return mergedMeta;
    }
}
