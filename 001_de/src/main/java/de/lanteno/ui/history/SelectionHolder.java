package de.lanteno.ui.history;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.ui.place.TokenHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * The navigation history of the main window: the place tokens visited, with back and forward like
 * a browser. As the {@link TokenHolder} of the place navigation, setting a token records it as the
 * new current entry (dropping the forward entries); going back, forward or to a recent entry sets
 * the token, and the listeners navigate there.
 */
public class SelectionHolder implements TokenHolder {

    private final List<String> entries = new ArrayList<>();
    private int current = -1;
    private int maxSize = Integer.MAX_VALUE;
    private final ListenerList<String> tokenListeners = new ListenerList<>();
    private final ListenerList<Boolean> canGoBackListeners = new ListenerList<>();
    private final ListenerList<Boolean> canGoForwardListeners = new ListenerList<>();

    @Override
    public ChangeListener2<?> addListener(@Nonnull ChangeListener2<String> listener) {
        tokenListeners.add(listener);
        return listener;
    }

    public void addCanGoBackListener(ChangeListener2<Boolean> listener) {
        canGoBackListeners.add(listener);
    }

    public void addCanGoForwardListener(ChangeListener2<Boolean> listener) {
        canGoForwardListeners.add(listener);
    }

    /** Limits the number of entries kept; the oldest are dropped. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        update(() -> trim());
    }

    @Nonnull
    @Override
    public String getToken() {
        return current < 0 ? "" : entries.get(current);
    }

    /** Records the token as the new current entry and notifies the listeners. */
    @Override
    public void setToken(@Nonnull String token) {
        String old = getToken();
        if (old.equals(token)) {
            return;
        }
        record(token);
        tokenListeners.fireChange(old, token);
    }

    /** Records the token as the new current entry without navigating to it. */
    public void record(String token) {
        update(() -> {
            if (current >= 0 && entries.get(current).equals(token)) {
                return;
            }
            entries.subList(current + 1, entries.size()).clear();
            entries.add(token);
            current = entries.size() - 1;
            trim();
        });
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current >= 0 && current < entries.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            moveTo(current - 1);
        }
    }

    public void goForward() {
        if (canGoForward()) {
            moveTo(current + 1);
        }
    }

    /** Goes to the token, one of {@link #recentStates()}, recording it as the new current entry. */
    public void goTo(String token) {
        setToken(token);
    }

    /** @return the distinct tokens of the history, the most recent first, the current one left out */
    public List<String> recentStates() {
        List<String> result = new ArrayList<>();
        String now = getToken();
        for (int i = entries.size() - 1; i >= 0; i--) {
            String token = entries.get(i);
            if (!token.equals(now) && !result.contains(token)) {
                result.add(token);
            }
        }
        return result;
    }

    /** Drops every entry but the current one. */
    public void clearHistory() {
        update(() -> {
            if (current >= 0) {
                String now = entries.get(current);
                entries.clear();
                entries.add(now);
                current = 0;
            }
        });
    }

    /**
     * Keeps the entries for which the predicate answers true and drops the others; the current
     * entry always stays.
     */
    public void removeIf(Predicate<String> keep) {
        update(() -> {
            String now = getToken();
            List<String> kept = new ArrayList<>();
            int newCurrent = -1;
            for (int i = 0; i < entries.size(); i++) {
                String token = entries.get(i);
                if (i == current) {
                    newCurrent = kept.size();
                    kept.add(token);
                } else if (keep.test(token)) {
                    kept.add(token);
                }
            }
            entries.clear();
            entries.addAll(kept);
            current = now.isEmpty() ? entries.size() - 1 : newCurrent;
        });
    }

    private void moveTo(int index) {
        String old = getToken();
        update(() -> current = index);
        tokenListeners.fireChange(old, getToken());
    }

    private void trim() {
        while (entries.size() > maxSize && current > 0) {
            entries.remove(0);
            current--;
        }
    }

    /** Runs the change and tells the listeners whether going back or forward became possible. */
    private void update(Runnable change) {
        boolean back = canGoBack();
        boolean forward = canGoForward();
        change.run();
        if (back != canGoBack()) {
            canGoBackListeners.fireChange(back, canGoBack());
        }
        if (forward != canGoForward()) {
            canGoForwardListeners.fireChange(forward, canGoForward());
        }
    }
}
