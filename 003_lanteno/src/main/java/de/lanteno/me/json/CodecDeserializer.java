package de.lanteno.me.json;

import de.lanteno.media.av.AspectRatio2;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CodecDeserializer extends StdDeserializer<AspectRatio2> {

    public CodecDeserializer() {
        this(AspectRatio2.class);
    }

    public CodecDeserializer(Class<AspectRatio2> clazz) {
        super(clazz);
    }

    public AspectRatio2 parse(JsonParser p, DeserializationContext ctxt) {
        // The value is taken as JSON text through _parseString, and that text goes unchanged to
        // AspectRatio2.parse4. No checks happen before that call.
        var string = _parseString(p, ctxt, this);
        return AspectRatio2.parse4(string);
    }

    @Override
    public AspectRatio2 deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
