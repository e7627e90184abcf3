/*
 * Writes ExifData by copying its six values into an ExifOutput record and letting Jackson
 * serialize that record. The JSON shape therefore comes from ExifOutput, which is the same shape
 * CaptureSettingsDeserializer reads back.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.ExifOutput;
import de.lanteno.media.av.metadata2.ExifData;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class CaptureSettingsSerializer extends StdSerializer<ExifData> {

    public CaptureSettingsSerializer() {
        this(ExifData.class);
    }

    public CaptureSettingsSerializer(Class<ExifData> t) {
        super(t);
    }

    public void write(ExifData captureSettings, JsonGenerator gen, SerializationContext ctxt) {
        // The arguments are positional (date, f-number, exposure time, sensitivity, focal length,
        // lens model), so swapping two of the same type would go unnoticed.
        gen.writePOJO(new ExifOutput(captureSettings.getDateTimeOriginal(),
                captureSettings.getFNumber(), captureSettings.getExposureTime(),
                captureSettings.getPhotographicSensitivity(), captureSettings.getFocalLength(),
                captureSettings.getLenseModel()));
    }

    @Override
    public void serialize(ExifData value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
