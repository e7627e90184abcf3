package de.lanteno.events;

import java.util.EventObject;

/**
 * Posted on the event bus when the application shuts down, so that views release what they hold.
 */
public class DisposeEvent extends EventObject {

    public DisposeEvent(Object source) {
        super(source);
    }
}
