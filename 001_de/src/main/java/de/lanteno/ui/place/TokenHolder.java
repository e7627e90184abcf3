/*
 * Observable holder of the current history token; listeners receive the old and new token.
 */
package de.lanteno.ui.place;

import de.lanteno.media.player.ChangeListener2;

import javax.annotation.Nonnull;

public interface TokenHolder {
    ChangeListener2<?> addListener(@Nonnull ChangeListener2<String> listener);

    @Nonnull
    String getToken();

    void setToken(@Nonnull String token);
}
