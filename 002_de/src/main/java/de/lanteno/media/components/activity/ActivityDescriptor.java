/*
 * Describes one activity with final fields: an id, a title, a description, an insertion-ordered
 * property map and an optional Execution task. Constructors that take a task derive the id from
 * task.describe(). The id-based constructors leave the task null, and ActivityMonitor never
 * cancels or auto-removes such an activity. The property map is copied on construction and on
 * every read, so no caller shares it.
 */
package de.lanteno.media.components.activity;

import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.scheduling.Execution;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityDescriptor {
	private final String activityId;
	private final String title;
	private final String description;
	private final Map<String, Object> properties;

	private final Execution task;

	/**
	 * Every public constructor ends here; note that title comes before description in this
	 * signature. Copying into a LinkedHashMap keeps key order, and a null map throws
	 * NullPointerException.
	 */
	private ActivityDescriptor(String activityId, String title, String description, Map<String, Object> properties, Execution task) {
		this.activityId = activityId;
		this.title = title;
		this.description = description;
		this.properties = new LinkedHashMap<>(properties);
		this.task = task;
	}

	public ActivityDescriptor(String activityId, String description, String title, Map<String, Object> properties) {
		this(activityId, title, description, properties, null);
	}

	public ActivityDescriptor(String activityId, String description, String title) {
		this(activityId, description, title, Collections.emptyMap());
	}

	/**
	 * A null task throws NullPointerException at task.describe() before anything is stored.
	 */
	public ActivityDescriptor(Execution task, String description, String title, Map<String, Object> properties) {
		this(task.describe(), title, description, properties, task);
	}

	public ActivityDescriptor(Execution task, String description, String title) {
		this(task.describe(), title, description, Collections.emptyMap(), task);
	}

	public String getActivityId() {
		return activityId;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Object> getProperties() {
		return new LinkedHashMap<>(properties);
	}

	public String getTitle() {
		return title;
	}

	public Execution getTask() {
		return task;
	}

	/**
	 * Returns a new descriptor and leaves this one unchanged; on a duplicate key the value from
	 * props wins, e.g. {a=1,b=2} merged with {b=3} gives {a=1,b=3}.
	 */
	public ActivityDescriptor withProperties(Map<String, Object> props){
		checkNotNull(props);

		Map<String, Object> merged = new LinkedHashMap<>(properties);
		merged.putAll(props);

		return new ActivityDescriptor(activityId, title, description, merged, task);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("ActivityDescriptor{");
		buf.append("ID='").append(activityId).append('\'');
		buf.append(", description='").append(description).append('\'');
		buf.append(", run=").append(task);
		buf.append('}');
		return buf.toString();
	}
}
