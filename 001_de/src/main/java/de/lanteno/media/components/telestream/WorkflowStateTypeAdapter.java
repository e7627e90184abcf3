/*
 * Gson adapter mapping a WorkflowState to and from its integer code via getValue() and
 * WorkflowState.valueOf. A JSON null maps to null in both directions, and read and write only
 * delegate to the named helpers.
 */
package de.lanteno.media.components.telestream;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.lanteno.media.components.telestream.VantageWorkflow.WorkflowState;

import java.io.IOException;

class WorkflowStateTypeAdapter extends TypeAdapter<WorkflowState> {

	public void writeWorkflowState(JsonWriter out, WorkflowState value) throws IOException {
		if (value == null)
			out.nullValue();
		else {
			out.value(value.getValue());
		}
	}

	public WorkflowState readWorkflowState(JsonReader in) throws IOException {
		// The null token must be consumed with nextNull, or the reader would still sit on it for
		// the next read.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return WorkflowState.valueOf(in.nextInt());
	}

	@Override
	public WorkflowState read(JsonReader in) throws IOException {
		return readWorkflowState(in);
	}

	@Override
	public void write(JsonWriter out, WorkflowState value) throws IOException {
		writeWorkflowState(out, value);
	}
}
