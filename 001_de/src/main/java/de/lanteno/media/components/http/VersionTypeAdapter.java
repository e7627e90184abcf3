/*
 * Gson adapter that reads and writes Version values as JSON strings; a JSON null maps to a Java
 * null in both directions. FACTORY supplies a new adapter to Gson whenever the requested type is
 * exactly Version.
 */
package de.lanteno.media.components.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.lanteno.base.Version;

import java.io.IOException;

public final class VersionTypeAdapter extends TypeAdapter<Version> {
  /**
   * Registering this factory with Gson is how the adapter comes into use; it matches only the raw
   * Version class.
   */
  public static final TypeAdapterFactory FACTORY = new VersionTypeAdapterFactory();

  public VersionTypeAdapter() {
  }

  public Version readVersion(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    } else {
      // Any non-null token is read with nextString, which also accepts a JSON number and hands it
      // over as text.
      return this.parseVersion(reader.nextString());
    }
  }

  private synchronized Version parseVersion(String s) {
    try {
      return Version.parse(s);
    } catch (Exception e) {
      // Parse failures become a JsonSyntaxException carrying the offending text, the exception
      // Gson callers get for malformed input.
      throw new JsonSyntaxException(s, e);
    }
  }

  public synchronized void writeVersion(JsonWriter jsonWriter, Version version) throws IOException {
    if (version == null) {
      jsonWriter.nullValue();
    } else {
      String value = version.toFullString();
      jsonWriter.value(value);
    }
  }

  @Override
  public Version read(JsonReader reader) throws IOException {
    return readVersion(reader);
  }

  @Override
  public void write(JsonWriter jsonWriter, Version version) throws IOException {
    writeVersion(jsonWriter, version);
  }
}
