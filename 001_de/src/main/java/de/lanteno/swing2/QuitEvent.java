package de.lanteno.swing2;

/**
 * Carries no data; the event type alone is the message.
 */
public class QuitEvent extends AppEvent {
    // Only used as a "message class".
}
