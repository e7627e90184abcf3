package de.lanteno.mediatool.integration;

/**
 * Different states of our sessions with external systems
 */
enum ConnectionState {
    NOT_CONNECTED,
    CONNECTED,
    /**
     * OFFLINE means an unknown host or a failed connection; ERROR covers any other failure.
     */
    OFFLINE,
    ERROR
}
