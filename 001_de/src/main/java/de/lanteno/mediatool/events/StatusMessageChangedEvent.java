/*
 * Event wrapping the StatusMessage that was set; outside this package it is built through
 * EventFactory.createStatusMessageChangedEvent, and toString includes the message's own toString.
 */
package de.lanteno.mediatool.events;

public class StatusMessageChangedEvent {

    private final StatusMessage statusMessage;

    StatusMessageChangedEvent(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "StatusMessageChangedEvent [statusMessage=" + statusMessage + "]";
    }
}
