package de.lanteno.me.json;

import de.lanteno.media.av.AspectRatio;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CodecDeserializer extends StdDeserializer<AspectRatio> {

    public CodecDeserializer() {
        this(AspectRatio.class);
    }

    public CodecDeserializer(Class<AspectRatio> clazz) {
        super(clazz);
    }

    public AspectRatio parse(JsonParser p, DeserializationContext ctxt) {
        // The value is taken as JSON text through _parseString, and that text goes unchanged to
        // AspectRatio.parse4. No checks happen before that call.
        return AspectRatio.parse4(_parseString(p, ctxt, this));
    }

    @Override
    public AspectRatio deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
