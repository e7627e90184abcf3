/*
 * Writes a Resolution2 as its toString text.
 */
package de.lanteno.me.json;

import de.lanteno.media.av.Resolution2;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class VideoFormatSerializer extends StdSerializer<Resolution2> {

    public VideoFormatSerializer() {
        this(Resolution2.class);
    }

    public VideoFormatSerializer(Class<Resolution2> t) {
        super(t);
    }

    public void write(Resolution2 format, JsonGenerator gen, SerializationContext ctxt) {
        // writePOJO with a String produces a JSON string. Reading it back works only if the name
        // table in VideoFormatDeserializer or Resolution2.parse3 accepts this text.
        gen.writePOJO(format.toString());
    }

    @Override
    public void serialize(Resolution2 value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
