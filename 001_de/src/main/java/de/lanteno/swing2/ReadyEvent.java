package de.lanteno.swing2;

/**
 * Carries no data; its arrival alone is passed to onReady.
 */
public class ReadyEvent extends AppEvent {
    // Only used as a "message class".
}
