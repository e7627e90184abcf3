/*
 * Reads a JSON string and turns it into a ChannelLayout2 through ChannelLayout2.fromDescription,
 * with deserialize delegating to parse.
 */
package de.lanteno.me.json;

import de.lanteno.media.av.ChannelLayout2;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class ContainerDeserializer extends StdDeserializer<ChannelLayout2> {

    public ContainerDeserializer() {
        this(ChannelLayout2.class);
    }

    public ContainerDeserializer(Class<?> vc) {
        super(vc);
    }

    public ChannelLayout2 parse(JsonParser p, DeserializationContext ctxt) {
        // The scalar arrives as text and is not checked here, so fromDescription alone decides
        // what happens to an unknown description.
        return ChannelLayout2.fromDescription(_parseString(p, ctxt, this));
    }

    @Override
    public ChannelLayout2 deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
