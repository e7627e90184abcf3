/*
 * Defines a notification sink that takes a severity, a message and optional extra objects, plus
 * Settings carrying a dry-run flag.
 */
package de.lanteno.media.components.notification;

import jakarta.annotation.Nonnull;

public interface Notifier {

    public enum Severity {
        INFO, SUCCESS, FAILURE
    }

    void send(@Nonnull Severity severity, @Nonnull String message,
            Object... args);

    /**
     * Immutable; the no-argument constructor leaves dry run off.
     */
    public static class Settings {
        private final boolean dryRun;

        public Settings() {
            this(false);
        }

        public Settings(boolean dryRun) {
            this.dryRun = dryRun;
        }

        public boolean getDryRun() {
            return dryRun;
        }
    }
}
