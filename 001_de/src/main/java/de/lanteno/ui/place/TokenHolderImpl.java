/*
 * Stores the token in memory and notifies listeners only when it actually changes.
 */
package de.lanteno.ui.place;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;

import javax.annotation.Nonnull;

public class TokenHolderImpl implements TokenHolder {
    private String token = "";

    private ListenerList<String> listeners = new ListenerList<>();

    public TokenHolderImpl() {
        this.token = "";
    }

    @Override
    public ChangeListener2<?> addListener(ChangeListener2<String> listener) {
        listeners.add(listener);
        return listener;
    }

    @Nonnull
    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String newToken) {
        // Equal tokens fire nothing, which stops the synchronizer's write-back from looping;
        // newToken must be non-null as the interface declares.
        if (!token.equals(newToken)) {
            final String oldToken = token;
            this.token = newToken;
            // Fired after assignment, so listeners reading getToken see the new value.
            listeners.fireChange(oldToken, token);
        }
    }
}
