/*
 * Random-UUID task identifier; each create call makes a new one.
 */
package de.lanteno.scheduling;

import java.util.UUID;

public final class TaskId extends Identity {

    private TaskId() {
        super(UUID.randomUUID().toString());
    }

    public static TaskId create() {
        return new TaskId();
    }

}
