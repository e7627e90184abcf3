/*
 * Adapts a generic event handler to the tool's media factory: each received object is passed to
 * the factory's dispatch.
 */
package de.lanteno.mediatool;

import de.lanteno.support.Event;
import de.lanteno.support.events.EventHandler;

class EventForwarder implements EventHandler {

    final MediaTool tool;

    EventForwarder(MediaTool tool) {
        this.tool = tool;
    }

    public void forwardEvent(Event e) {
        tool.mediaFactory.dispatch(e);
    }

    @Override
    public void handleEvent(Object event) {
        // An object that is not an Event fails here with a ClassCastException.
        forwardEvent((Event) event);
    }

}
