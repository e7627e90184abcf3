package de.lanteno.me.json;

import de.lanteno.media.av.ChannelLayout2;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class ContainerSerializer extends StdSerializer<ChannelLayout2> {

    public ContainerSerializer() {
        this(ChannelLayout2.class);
    }

    public ContainerSerializer(Class<ChannelLayout2> t) {
        super(t);
    }

    public void write(ChannelLayout2 container, JsonGenerator gen, SerializationContext ctxt) {
        // The layout is written as a bare JSON string. Reading it back through
        // ContainerDeserializer works only if fromDescription accepts what getName returns.
        gen.writeString(container.getName());
    }

    @Override
    public void serialize(ChannelLayout2 value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
