/*
 * Severity of a notification; SlackNotifier picks its icon from it.
 */
package de.lanteno.media.components.notification;

public enum NotificationLevel {

    INFO,
    SUCCESS,
    FAILURE
}
