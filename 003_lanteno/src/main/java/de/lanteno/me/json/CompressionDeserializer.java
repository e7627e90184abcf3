package de.lanteno.me.json;

import de.lanteno.media.av.FrameRate;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CompressionDeserializer extends StdDeserializer<FrameRate> {

    public CompressionDeserializer() {
        this(FrameRate.class);
    }

    public CompressionDeserializer(Class<FrameRate> clazz) {
        super(clazz);
    }

    public FrameRate parse(JsonParser p, DeserializationContext ctxt) {
        // The scalar is taken as text and handed unchanged to FrameRate.parse2, with no checks
        // here first.
        return FrameRate.parse2(_parseString(p, ctxt, this));
    }

    @Override
    public FrameRate deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
