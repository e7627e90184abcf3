/*
 * A fixed description of a task shown as an activity. Its id is the task's name, and it also holds
 * a title, a description and an ordered attribute map; withAttributes yields a changed copy.
 */
package de.lanteno.media.components.activity;

import com.google.common.base.Preconditions;

import de.lanteno.scheduling.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityDescriptor {

    private final String id;
    private final String title;
    private final String description;
    private final Map<String, Object> attributes;
    private final Task job;


    private ActivityDescriptor(String id, String title, String description, Map<String, Object> attributes, Task job) {
        this.id = id;
        this.title = title;
        this.description = description;
        // Copied into a LinkedHashMap so insertion order is kept and later changes to the caller's
        // map do not reach this descriptor; a null map throws NullPointerException.
        this.attributes = new LinkedHashMap<>(attributes);
        this.job = job;
    }


    /**
     * Takes description before title, the reverse of the private constructor; a null job throws
     * NullPointerException on getName.
     */
    public ActivityDescriptor(Task job, String description, String title, Map<String, Object> attributes) {
        this(job.getName(), title, description, attributes, job);
    }


    public ActivityDescriptor(Task job, String description, String title) {
        this(job.getName(), title, description, Collections.emptyMap(), job);
    }


    public String getId() {
        return id;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Returns a fresh copy on each call, so edits by the caller never reach the descriptor.
     */
    public Map<String, Object> getAttributes() {
        return new LinkedHashMap<>(attributes);
    }


    public String getTitle() {
        return title;
    }


    public Task getJob() {
        return job;
    }


    /**
     * Existing entries come first and the given map overrides equal keys: {a=1,b=2} with {b=3,c=4}
     * gives {a=1,b=3,c=4}. This descriptor stays unchanged.
     */
    public ActivityDescriptor withAttributes(Map<String, Object> attributes) {
        Preconditions.checkNotNull(attributes);
        Map attr = new LinkedHashMap<>(this.attributes);
        attr.putAll(attributes);
        return new ActivityDescriptor(id, title, description, attr, this.job);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ActivityDescriptor{");
        builder.append("ID=").append("'").append(id).append("'");
        builder.append(", ");
        builder.append("description=").append("'").append(description).append("'");
        builder.append(", ");
        builder.append("run=");
        builder.append(job);
        builder.append('}');
        return builder.toString();
    }

}
