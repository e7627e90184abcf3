/*
 * Holds one flag, dryRun, which makes a notifier log its message instead of sending it; the
 * no-argument constructor leaves it false.
 */
package de.lanteno.media.components.notification;

public class NotificationConfig {

    private final boolean dryRun;

    public NotificationConfig() {
        this(false);
    }

    public NotificationConfig(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean getDryRun() {
        return dryRun;
    }
}
