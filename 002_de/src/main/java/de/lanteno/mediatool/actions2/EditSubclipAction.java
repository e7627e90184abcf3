/*
 * Opens the marker editing dialog for the player's subclip, titled with the localized edit-subclip
 * text. The time base is taken from the playback controller's MediaContainer service, and the
 * media duration converted to that time base is passed as a tick count.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.RateUtil;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.EditMarkerDialogAction;

import java.awt.event.ActionEvent;

public class EditSubclipAction extends AbstractPlayerAction implements EditSubclipBinding {
    @DeprecatedMarker
    private SwingApplication application;

    public EditSubclipAction() {
        putValue(NAME, Resources.getString("Player.Actions.EditSubclip"));
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.EditSubclip"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Marker2 marker = player.getSubclip();
        try {
            // The same time base is handed to the dialog and used to convert the duration, so both
            // are in matching ticks.
            TimeBase rate = RateUtil.getRate(player.getPlaybackController().getService(MediaContainer.class));
            application.getActionInstance(EditMarkerDialogAction.class, marker,
                    rate, Resources.getString("Player.Actions.EditSubclip"), player.getPlaybackController(),
                    player.getMediaInfo().getDuration().convert(rate).ticks).actionPerformed(evt);
        } catch (Exception e) {
            // Failures are wrapped in an unchecked exception that keeps the original cause.
            throw new RuntimeException("Error extracting metadata", e);
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled while the base action is enabled and the player reports a current marker.
        return super.isEnabled() && player.hasCurrentMarker();
    }
}
