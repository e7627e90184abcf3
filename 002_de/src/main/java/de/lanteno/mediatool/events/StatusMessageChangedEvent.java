/*
 * Event carrying one StatusMessage, stored as given without a null check; toString embeds the
 * message's own text form.
 */
package de.lanteno.mediatool.events;

public class StatusMessageChangedEvent {

    private final StatusMessage statusMessage;
    
    StatusMessageChangedEvent(StatusMessage statusMessage) {

        this.statusMessage = statusMessage;
    }

    /**
     * @return the statusMessage
     */
    public StatusMessage getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "StatusMessageChangedEvent [statusMessage=" + statusMessage
                + "]";
    }
}
