/*
 * Checked exception holding a current and a found Version, either of which may be null. Its
 * package-private constructor builds the message from each version's full string, printing null
 * for a missing one, and the getters return the stored versions.
 */
package de.lanteno.media.components.metadataxml;

import de.lanteno.base.Version;

import jakarta.annotation.Nullable;

public class OutdatedVersionException extends Exception {

    private final Version current;
    private final Version found;

    OutdatedVersionException(Version current, Version found) {
        super("Outdated version. Current: " +
                (current != null ? current.toFullString() : null)
                + ", found: " +
                (found != null ? found.toFullString() : null));
        this.current = current;
        this.found = found;
    }

    @Nullable
    public Version getCurrent() {
        return current;
    }

    @Nullable
    public Version getFound() {
        return found;
    }
}
