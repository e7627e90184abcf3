/*
 * Immutable value holding a frame-rate filter mode, a frame rate and a nested scan type option;
 * toString prints all three fields.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.FrameRate;

class FrameRateFilterOption {

    final FrameRateFilterType type;
    final FrameRate frameRate;
    final ScanTypeFilterOption scanTypeFilterOption;

    /**
     * No argument is checked, so the frame rate or scan option may be null; toString then prints
     * null.
     */
    FrameRateFilterOption(FrameRateFilterType ft, FrameRate f, ScanTypeFilterOption s) {
        type = ft;
        frameRate = f;
        scanTypeFilterOption = s;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FrameRateFilterOption{");
        sb.append("type=").append(type);
        sb.append(", frameRate=").append(frameRate);
        sb.append(", scanTypeFilterOption=").append(scanTypeFilterOption);
        sb.append('}');
        return sb.toString();
    }
}
