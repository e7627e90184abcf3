package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.AspectRatio;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ResolutionFieldListener extends FocusAdapter {

    final VideoSettingsDialog owner;

    ResolutionFieldListener(VideoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // The ratio is built from the raw spinner values, for example AspectRatio.of(1920, 1080).
        // It is applied before the dialog refreshes from the height field.
        owner.owner.preset.getResolutionControl().setAspectRatio(
                AspectRatio.of(owner.widthSpinner.getValue().intValue(), owner.heightSpinner.getValue().intValue()));
        TranscodingDialog.updateFromField(owner.owner, owner.heightSpinner);
    }
}
