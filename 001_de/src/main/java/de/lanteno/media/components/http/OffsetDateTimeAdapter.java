/*
 * Gson type adapter that converts OffsetDateTime to and from ISO zoned date-time strings. A Java
 * null is written as JSON null, and JSON null is read back as null. FACTORY lets Gson pick this
 * adapter for the OffsetDateTime type only.
 */
package de.lanteno.media.components.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class OffsetDateTimeAdapter extends TypeAdapter<OffsetDateTime>
{
	public static final TypeAdapterFactory FACTORY = new OffsetDateTimeAdapterFactory();
	
    /**
     * With this ISO zoned format, parsing also accepts an optional bracketed region ID after the
     * offset.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    public OffsetDateTime readDateTime(JsonReader jsonReader) throws IOException
    {
        // The JSON null token must be consumed so that the reader advances past it.
        if (jsonReader.peek() == JsonToken.NULL)
        {
            jsonReader.nextNull();
            return null;
        }
        return parseDateTime(jsonReader.nextString());
    }

    private synchronized OffsetDateTime parseDateTime(String value)
    {
        try
        {
            // The parsed fields must include an offset for OffsetDateTime.from to succeed.
            return OffsetDateTime.from(formatter.parse(value));
        }
        catch (DateTimeParseException dpe)
        {
            // Rethrown as Gson's JsonSyntaxException carrying the offending text, so Gson callers
            // see a syntax error rather than a java.time exception.
            throw new JsonSyntaxException(value, dpe);
        }
    }

    public synchronized void writeDateTime(JsonWriter jsonWriter, OffsetDateTime offsetDateTime) throws IOException
    {
        if (offsetDateTime == null)
        {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(formatter.format(offsetDateTime));
    }

    @Override
    public OffsetDateTime read(JsonReader jsonReader) throws IOException
    {
        return readDateTime(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, OffsetDateTime offsetDateTime) throws IOException
    {
        writeDateTime(jsonWriter, offsetDateTime);
    }
}
