/*
 * Names the three XDCAM families; each label is what toString returns and what
 * XdcamPreset.describe puts first in a preset's name.
 */
package de.lanteno.media.av.xdcam;

/**
 * XDCAM families with their display labels.
 */
public enum XdcamFamily {
    XDCAM_HD("XDCAM HD"), XDCAM_HD422("XDCAM HD422"), XDCAM_EX("XDCAM EX");

    private final String label;

    public String getLabel() {
        return label;
    }


    XdcamFamily(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
