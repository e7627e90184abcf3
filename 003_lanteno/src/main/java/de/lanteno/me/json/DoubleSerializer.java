/*
 * Writes Double values rounded to six decimal places, or JSON null when the value is null.
 */
package de.lanteno.me.json;

import java.math.BigDecimal;
import java.math.RoundingMode;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class DoubleSerializer extends ValueSerializer<Double> {

    public void write(Double value, JsonGenerator generator, SerializationContext ctxt) {

        if (value == null) {
            generator.writeNull();
            return;
        }

        // BigDecimal.valueOf goes through Double.toString, so 0.1234565 becomes 0.123457 with
        // HALF_UP. NaN and infinities make it throw NumberFormatException.
        var bd = BigDecimal.valueOf(value.doubleValue());
        bd = bd.setScale(6, RoundingMode.HALF_UP);
        // The rounded value goes back into a double, so the written number is the nearest double
        // rather than an exact decimal.
        generator.writeNumber(bd.doubleValue());
    }

    @Override
    public void serialize(Double value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
