/*
 * Reads a LongRational from a JSON object by binding it to LongRationalOutput and passing
 * numerator and denominator to LongRational.of. deserialize delegates to parse.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.LongRationalOutput;
import de.lanteno.math.LongRational;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class LongRationalDeserializer extends StdDeserializer<LongRational> {

    public LongRationalDeserializer() {
        this(LongRational.class);
    }

    public LongRationalDeserializer(Class<?> vc) {
        super(vc);
    }

    public LongRational parse(JsonParser p, DeserializationContext ctxt) {
        var output = ctxt.readValue(p, LongRationalOutput.class);
        // The record's third, floating value written by LongRationalSerializer is not read. The
        // fraction comes from numerator and denominator alone, so an edited decimal in the JSON
        // has no effect.
        return LongRational.of(output.numerator(), output.denominator());
    }

    @Override
    public LongRational deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
