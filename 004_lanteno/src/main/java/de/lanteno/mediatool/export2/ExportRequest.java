/*
 * Immutable value pairing a navigation target, annotated non-null, with an enabled flag. Both are
 * exposed only through getters.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.mediatool.navigator.NavigationTarget;

import javax.annotation.Nonnull;

public class ExportRequest {

    private final NavigationTarget target;
    private final boolean enabled;

    public ExportRequest(@Nonnull NavigationTarget target, boolean enabled) {
        this.target = target;
        this.enabled = enabled;
    }

    public NavigationTarget getTarget() {
        return target;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
