/*
 * Gson adapter mapping a JobState to and from its integer code: writing emits getValue(), reading
 * takes nextInt() and converts it with JobState.valueOf. A JSON null maps to null both ways, and
 * read and write only delegate to the named helpers.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.lanteno.media.components.telestream.VantageJob.JobState;

import java.io.IOException;

class JobStateTypeAdapter extends TypeAdapter<JobState> {
	
	public void writeJobState(JsonWriter out, JobState value) throws IOException {
		if (value == null)
			out.nullValue();
		else {
			out.value(value.getValue());
		}
	}

	public JobState readJobState(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return JobState.valueOf(in.nextInt());
	}

	@Override
	public JobState read(JsonReader in) throws IOException {
		return readJobState(in);
	}

	@Override
	public void write(JsonWriter out, JobState value) throws IOException {
		writeJobState(out, value);
	}
}
