package de.lanteno.media.components.index;

/**
 * configuration data etc for mount locations
 * */
public class MountSettings {
    /**
     * Mount locations start enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
