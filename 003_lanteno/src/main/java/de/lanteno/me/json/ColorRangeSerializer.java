/*
 * Writes a ColorRange as one of two JSON strings, with serialize delegating to write.
 */
package de.lanteno.me.json;

import de.lanteno.media.av.ColorRange;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ColorRangeSerializer extends StdSerializer<ColorRange> {

    public ColorRangeSerializer() {
        this(ColorRange.class);
    }

    public ColorRangeSerializer(Class<ColorRange> t) {
        super(t);
    }

    public void write(ColorRange colorRange, JsonGenerator gen, SerializationContext ctxt) {
        // Only MPEG maps to "Legal". Every other value, including null if one reaches here, is
        // written as "Full".
        gen.writeString(colorRange == ColorRange.MPEG ? "Legal" : "Full");
    }

    @Override
    public void serialize(ColorRange value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
