/*
 * Writes an IntRational as a RationalOutput record of numerator, denominator and their quotient,
 * the shape RationalDeserializer reads.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.RationalOutput;
import de.lanteno.math.IntRational;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class RationalSerializer extends StdSerializer<IntRational> {

    public RationalSerializer() {
        this(IntRational.class);
    }

    public RationalSerializer(Class<IntRational> t) {
        super(t);
    }

    public void write(IntRational r, JsonGenerator gen, SerializationContext ctxt) {
        // Both parts are cast to float before dividing, so 2/3 gives 0.6666667, and a zero
        // denominator gives Infinity or NaN rather than an ArithmeticException.
        gen.writePOJO(new RationalOutput(r.getNumerator(), r.getDenominator(),
                (float) r.getNumerator() / (float) r.getDenominator()));
    }

    @Override
    public void serialize(IntRational value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
