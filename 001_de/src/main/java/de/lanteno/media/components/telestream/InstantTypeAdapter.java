/*
 * Gson adapter that stores an Instant as a string of the form /Date(<epoch millis><offset>)/ and
 * reads it back. read and write just delegate to readInstant and writeInstant, which handle JSON
 * null before calling the private string converters.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InstantTypeAdapter extends TypeAdapter<Instant> {
	
	public void writeInstant(JsonWriter out, Instant value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(toMsDateString(value));
	}

	public Instant readInstant(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return parseMsDate(in.nextString());
	}
	
	private String toMsDateString(Instant epochMillis) {
		if (epochMillis == null)
			return "";
		// The offset is the system default zone's offset at that instant, in pattern Z (e.g.
		// +0100), so the output depends on the host's zone.
		String zoneString = DateTimeFormatter.ofPattern("Z").format(epochMillis.atZone(ZoneId.systemDefault()));
		return String.format("/Date(%d%s)/", epochMillis.toEpochMilli(), zoneString);
	}
	
	private Instant parseMsDate(String msDateString) {
		// Only the digits after the parenthesis are used, e.g. /Date(1500000000000+0200)/ gives
		// epoch millis 1500000000000 with the offset ignored; without a sign after the digits the
		// result is null.
		Pattern msDateWithZonePattern = Pattern.compile("\\((\\d+)([+-])");
		Matcher m = msDateWithZonePattern.matcher(msDateString);
		if (!m.find())
			return null;
		return Instant.ofEpochMilli(Long.parseLong(m.group(1)));
	}

	@Override
	public Instant read(JsonReader in) throws IOException {
		return readInstant(in);
	}

	@Override
	public void write(JsonWriter out, Instant value) throws IOException {
		writeInstant(out, value);
	}
}
