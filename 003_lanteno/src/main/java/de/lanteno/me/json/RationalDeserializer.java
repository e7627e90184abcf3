/*
 * Reads an IntRational from a JSON object by binding it to RationalOutput and building the value
 * with IntRational.of from numerator and denominator.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.RationalOutput;
import de.lanteno.math.IntRational;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;

public class RationalDeserializer extends StdDeserializer<IntRational> {

    public RationalDeserializer() {
        this(IntRational.class);
    }

    public RationalDeserializer(Class<?> vc) {
        super(vc);
    }

    public IntRational parse(JsonParser p, DeserializationContext ctxt) {
        var output = ctxt.readValue(p, RationalOutput.class);
        // Only numerator and denominator are used; the float quotient written by
        // RationalSerializer is skipped on read.
        return IntRational.of(output.numerator(), output.denominator());
    }

    @Override
    public IntRational deserialize(JsonParser p, DeserializationContext ctxt) {
        return parse(p, ctxt);
    }

}
