/*
 * Mutable holder for one boolean, false until set; setEnabled returns this for chaining.
 */
package de.lanteno.mediatool.transcoding;

public class ToggleState {
    private boolean enabled;

    boolean getEnabled() {
        return enabled;
    }

    ToggleState setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

}
