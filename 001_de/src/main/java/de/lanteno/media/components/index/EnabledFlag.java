/*
 * Holds a mutable on/off switch that starts enabled until set otherwise.
 */
package de.lanteno.media.components.index;

public class EnabledFlag {
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
