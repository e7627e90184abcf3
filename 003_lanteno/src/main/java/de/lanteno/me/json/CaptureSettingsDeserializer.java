/*
 * Turns a JSON object into ExifData in two stages: Jackson first binds the object to the
 * ExifOutput record, then parse copies its six values one by one into an ExifData.Builder and
 * builds the result. deserialize only delegates to parse.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.ExifOutput;
import de.lanteno.media.av.metadata2.ExifData;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class CaptureSettingsDeserializer extends StdDeserializer<ExifData> {

    public CaptureSettingsDeserializer() {
        this(ExifData.class);
    }

    public CaptureSettingsDeserializer(Class<?> vc) {
        super(vc);
    }

    public ExifData parse(JsonParser p, DeserializationContext ctxt) {
        // Record components bind by name, so the order of fields in the JSON does not matter at
        // this step.
        var output = ctxt.readValue(p, ExifOutput.class);
        return new ExifData.Builder().setDateTimeOriginal(output.dateTimeOriginal())
                .setExposureTime(output.exposureTime()).setFNumber(output.fNumber())
                .setFocalLength(output.focalLength()).setLenseModel(output.lenseModel())
                .setPhotographicSensitivity(output.photographicSensitivity()).build();
    }

    @Override
    public ExifData deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
