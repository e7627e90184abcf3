package de.lanteno.me.json;

import de.lanteno.media.av.FrameRate2;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CompressionDeserializer extends StdDeserializer<FrameRate2> {

    public CompressionDeserializer() {
        this(FrameRate2.class);
    }

    public CompressionDeserializer(Class<FrameRate2> clazz) {
        super(clazz);
    }

    public FrameRate2 parse(JsonParser p, DeserializationContext ctxt) {
        // The scalar is taken as text and handed unchanged to FrameRate2.parse2, with no checks
        // here first.
        var string = _parseString(p, ctxt, this);
        return FrameRate2.parse2(string);
    }

    @Override
    public FrameRate2 deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
