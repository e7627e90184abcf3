package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;

import javax.swing.JComponent;

/**
 * Locks the preference fields whose values the settings do not let the user change, such as values
 * that a layered store takes from its fixed override settings.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** Disables the component when the store does not let the key be written. */
    public static void applyPermission(JComponent component, String key, DataStore store) {
        if (!store.isWritable(key)) {
            component.setEnabled(false);
        }
    }
}
