/*
 * Disables the component when the preference store reports the URI scheme as unsupported; it never
 * enables anything.
 */
package de.lanteno.mediatool;

import de.lanteno.app.prefs.PreferenceStore;

import javax.swing.JComponent;

public class FeatureGuard {

  public static void disableUnlessSupported(JComponent component, String uriScheme,
      PreferenceStore preferenceStore) {
    if (!preferenceStore.isSupported(uriScheme)) {
      component.setEnabled(false);
    }
  }

}
