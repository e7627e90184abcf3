/*
 * One call sends a message at a level, with optional objects to attach.
 */
package de.lanteno.media.components.notification;

import javax.annotation.Nonnull;

public interface Notifier {

    void notify(@Nonnull NotificationLevel level, @Nonnull String message, Object...args);
}
