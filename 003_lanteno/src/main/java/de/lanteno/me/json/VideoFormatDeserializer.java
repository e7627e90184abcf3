/*
 * Reads a Resolution2 from a JSON string. parse first looks the text up in a fixed table of twelve
 * format names and, when none matches, falls back to Resolution2.parse3 on the same text.
 * deserialize only delegates to parse, and the toString text that VideoFormatSerializer writes
 * must get through this same path.
 */
package de.lanteno.me.json;

import com.google.common.collect.ImmutableMap;

import de.lanteno.media.av.Resolution2;

import java.util.Map;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class VideoFormatDeserializer extends StdDeserializer<Resolution2> {

    /**
     * Keys match exactly and case-sensitively, and each instance builds its own copy of the table.
     * ImmutableMap rejects a duplicate key when build is called.
     */
    Map<String, Resolution2> formatsByName =
            ImmutableMap.<String, Resolution2> builder() //
                    .put("CINEMA_4K", Resolution2.DCI_4K) //
                    .put("HD_1080", Resolution2.FULL_HD) //
                    .put("HD_1080_ANAMORPHIC", Resolution2.HDV_1440) //
                    .put("HD_2K", Resolution2.DCI_2K) //
                    .put("HD_720", Resolution2.HD_720) //
                    .put("HD_720_ANAMORPHIC", Resolution2.HD_4_3) //
                    .put("NTSC", Resolution2.NTSC_480) //
                    .put("NTSC_4_3", Resolution2.VGA) //
                    .put("PAL", Resolution2.PAL_720) //
                    .put("PAL_16_9", Resolution2.WIDE_576) //
                    .put("PAL_4_3", Resolution2.PAL_SQUARE) //
                    .put("UHTDV_4K", Resolution2.UHD_4K) //
                    .build();

    public VideoFormatDeserializer() {
        this(Resolution2.class);
    }

    public VideoFormatDeserializer(Class<Resolution2> clazz) {
        super(clazz);
    }

    public Resolution2 parse(JsonParser p, DeserializationContext ctxt) {
        // For "HD_720" the table returns HD_720. For any text not in the table, such as "hd_720",
        // parse3 decides the result, including how unknown text fails.
        var string = _parseString(p, ctxt, this);
        // named formats first, anything else is parsed from the string itself
        return formatsByName //
                .entrySet()//
                .stream()//
                .filter((e) -> e.getKey().equals(string)) //
                .map(Map.Entry::getValue)//
                .findFirst()//
                .orElseGet(() -> Resolution2.parse3(string));
    }

    @Override
    public Resolution2 deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
