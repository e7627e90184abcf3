/*
 * Immutable holder that passes a serial number up to SerialNumberData and adds a display title and
 * a Boolean flag that may be null.
 */
package de.lanteno.mediatool.licensing;

class LabeledToggle extends SerialNumberData {

    private final String title;
    private final Boolean enabled;

    LabeledToggle(String serialNumber, String title, Boolean enabled) {
        super(serialNumber);
        this.title = title;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getEnabled() {
        return enabled;
    }

}
