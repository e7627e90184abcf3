/*
 * Writes a LongRational as a LongRationalOutput record holding numerator, denominator and their
 * quotient, which LongRationalDeserializer reads back.
 */
package de.lanteno.me.json;

import de.lanteno.me.resource.LongRationalOutput;
import de.lanteno.math.LongRational;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class LongRationalSerializer extends StdSerializer<LongRational> {

    public LongRationalSerializer() {
        this(LongRational.class);
    }

    public LongRationalSerializer(Class<LongRational> t) {
        super(t);
    }

    public void write(LongRational r, JsonGenerator gen, SerializationContext ctxt) {
        // The quotient uses float division, so 1/3 gives 0.33333334. Longs above 2^24 lose
        // precision in the cast, and a zero denominator yields Infinity or NaN rather than an
        // exception.
        gen.writePOJO(new LongRationalOutput(r.getNumerator(), r.getDenominator(),
                (float) r.getNumerator() / (float) r.getDenominator()));
    }

    @Override
    public void serialize(LongRational value, JsonGenerator gen, SerializationContext ctxt) {
        write(value, gen, ctxt);
    }

}
