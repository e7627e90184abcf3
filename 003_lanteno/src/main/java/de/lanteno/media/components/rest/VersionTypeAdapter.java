/*
 * Gson adapter that writes Version as a JSON string from toFullString() and reads it back with
 * Version.parse. JSON null maps to a Java null in both directions. FACTORY can be registered with
 * a Gson builder.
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

import de.lanteno.base.Version;

import java.io.IOException;

public final class VersionTypeAdapter extends TypeAdapter<Version> {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // It matches only when the raw type is exactly Version. Returning null for other types
            // tells Gson to try its other factories.
            return (TypeAdapter<T>) (type.getRawType() == Version.class
                    ? new VersionTypeAdapter() : null);
        }
    };

    public Version readVersion(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // JsonReader.nextString also accepts a number token and returns its text, so a bare number
        // is parsed too.
        return parseVersion(in.nextString());
    }

    private synchronized Version parseVersion(String s) {
        try {
            return Version.parse(s);
        } catch (Exception e) {
            // Any parse failure becomes a JsonSyntaxException whose message is the rejected text,
            // so Gson reports it as bad JSON input.
            throw new JsonSyntaxException(s, e);
        }
    }

    public synchronized void writeVersion(JsonWriter out, Version value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.value(value.toFullString());
    }

    @Override
    public Version read(JsonReader in) throws IOException {
        return readVersion(in);
    }

    @Override
    public void write(JsonWriter out, Version value) throws IOException {
        writeVersion(out, value);
    }
}
