/*
 * Writes TiffData by wrapping its make, model and orientation in a TiffOutput record and handing
 * that record to Jackson. The JSON layout is therefore defined by the record rather than here.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.TiffOutput;
import de.lanteno.media.av.metadata2.TiffData;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class DeviceInfoSerializer extends StdSerializer<TiffData> {

    public DeviceInfoSerializer() {
        this(TiffData.class);
    }

    public DeviceInfoSerializer(Class<TiffData> t) {
        super(t);
    }

    public void write(TiffData deviceInfo, JsonGenerator gen, SerializationContext ctxt) {
        // The argument order must match the record's components: make, model, orientation.
        gen.writePOJO(new TiffOutput(deviceInfo.getMake(), deviceInfo.getModel(),
                deviceInfo.getOrientation()));

    }

    @Override
    public void serialize(TiffData value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }
}
