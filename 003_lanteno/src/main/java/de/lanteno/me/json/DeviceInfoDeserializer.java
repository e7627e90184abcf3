/*
 * Builds TiffData from a JSON object. Jackson binds the object to the TiffOutput record, then
 * parse copies make, model and orientation into a TiffData.Builder and builds it. deserialize only
 * delegates to parse, and DeviceInfoSerializer writes the same record shape.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.TiffOutput;
import de.lanteno.media.av.metadata2.TiffData;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class DeviceInfoDeserializer extends StdDeserializer<TiffData> {

    public DeviceInfoDeserializer() {
        this(TiffData.class);
    }

    public DeviceInfoDeserializer(Class<?> vc) {
        super(vc);
    }

    public TiffData parse(JsonParser p, DeserializationContext ctxt) {
        // Binding through the record keeps field names and types in the one place the serializer
        // also uses.
        var output = ctxt.readValue(p, TiffOutput.class);
        return new TiffData.Builder()//
                .setMake(output.make())//
                .setModel(output.model())//
                .setOrientation(output.orientation())//
                .build();
    }

    @Override
    public TiffData deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
