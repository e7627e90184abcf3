/*
 * Holds one setting on three levels: a fixed default, a pending value tied to the Directory it
 * came from, and an explicit override. getEffective returns the override if one is set, otherwise
 * the pending value, otherwise the default.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.Directory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SettingValue<T> {

    private final T defaultValue;

    private T overrideValue;

    private T pendingValue;

    private Directory pendingSource;

    SettingValue(@Nonnull T defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Nonnull
    T getDefault() {
        return defaultValue;
    }

    @Nullable
    T getPending() {
        return pendingValue;
    }

    @Nullable
    T getOverride() {
        return overrideValue;
    }

    @Nonnull
    T getEffective() {

        if (overrideValue == null) {
            return pendingValue != null ? pendingValue : defaultValue;
        } else {
            return overrideValue;
        }
    }

    @Nullable
    public Directory getSource() {
        return pendingSource;
    }

    final void setOverride(@Nullable T newValue) {

        // Values are compared by reference. An override equal to what would take effect anyway is
        // stored as null, so hasOverride stays false. For example, with pending MANUAL,
        // setOverride(MANUAL) clears the override; with no pending value, passing the default does
        // the same.
        if (pendingValue != null && newValue == pendingValue) {
            overrideValue = null;
        } else if (pendingValue == null && newValue == defaultValue) {
            overrideValue = null;
        } else {
            overrideValue = newValue;
        }
    }

    final void setPending(@Nonnull T newValue, @Nonnull Directory newSource) {
        pendingValue = newValue;
        pendingSource = newSource;
    }

    final void clearPending() {
        pendingValue = null;
        pendingSource = null;
    }

    /**
     * Checks pendingSource rather than pendingValue; setPending and clearPending always change
     * both together.
     */
    boolean isUnset() {
        return overrideValue == null && pendingSource == null;
    }

    boolean hasOverride() {
        return overrideValue != null;
    }

    boolean isPending() {
        return overrideValue == null && pendingSource != null;
    }
}
