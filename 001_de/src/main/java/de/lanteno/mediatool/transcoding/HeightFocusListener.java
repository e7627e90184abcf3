/*
 * When the height spinner loses focus, stores the width and height spinners' current values as a
 * custom aspect ratio on the owner's encoding, then asks the owner to refresh its settings from
 * the height spinner.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.AspectRatio;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class HeightFocusListener extends FocusAdapter {

    final VideoSettingsDialog owner;

    HeightFocusListener(VideoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.encoding.aspectRatio().setCustomAspectRatio(
                AspectRatio.of(owner.widthSpinner.getValue().intValue(), owner.heightSpinner.getValue().intValue()));
        owner.refreshSettings(owner.heightSpinner);
    }
}
