/*
 * Converts OffsetDateTime values to and from JSON strings in ISO zoned date-time form for Gson.
 * JSON null maps to Java null in both directions; other strings are parsed with the shared
 * formatter and then converted to an offset date-time.
 */
package de.lanteno.media.components.rest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class OffsetDateTimeAdapter extends TypeAdapter<OffsetDateTime> {

    /**
     * Gson asks each factory for every type; returning null for any raw type other than
     * OffsetDateTime lets Gson fall through to its other adapters, so only that exact type is
     * handled here.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == OffsetDateTime.class
                    ? (TypeAdapter<T>) new OffsetDateTimeAdapter()
                    : null;
        }
    };

    private final DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    @Override
    public OffsetDateTime read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return parse(reader.nextString());
    }

    /**
     * Text that fails to parse becomes a JsonSyntaxException whose message is the offending input,
     * with the parse error kept as its cause.
     */
    private synchronized OffsetDateTime parse(String input) {
        try {
            return OffsetDateTime.from(formatter.parse(input));
        } catch (DateTimeParseException e) {
            throw new JsonSyntaxException(input, e);
        }
    }

    @Override
    public synchronized void write(JsonWriter writer, OffsetDateTime input) throws IOException {
        if (input == null) {
            writer.nullValue();
            return;
        }
        writer.value(formatter.format(input));
    }

}
