package de.lanteno.mediatool.debug;

/**
 * Stateless; each createComponent call returns a new LoggingStatusComponent.
 */
public class LoggingStatusFactory {

    public LoggingStatusFactory() {
    }

    public LoggingStatusComponent createComponent() {
        return new LoggingStatusComponent();
    }
}
