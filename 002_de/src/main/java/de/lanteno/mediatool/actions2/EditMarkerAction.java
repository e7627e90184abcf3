/*
 * Opens the marker editing dialog for the player's current marker and is enabled only while the
 * player has one. The dialog action is obtained from the application with the marker, the
 * container's time base, a title, the playback controller and the media duration expressed in
 * ticks of that time base, then run with the same event.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.mediatool.RateUtil;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.EditMarkerDialogAction;

import java.awt.event.ActionEvent;

public class EditMarkerAction extends AbstractPlayerAction implements EditMarkerBinding {
    @DeprecatedMarker
    private SwingApplication application;

    public EditMarkerAction() {
        putValue(NAME, Resources.getString("Player.Actions.EditMarker"));
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.EditMarker"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Marker2 marker = player.getCurrentMarker();
        try {

            // The time base comes from the playback controller's MediaContainer service and is
            // used both for the dialog and to convert the duration.
            TimeBase rate = RateUtil.getRate(player.getPlaybackController().getService(MediaContainer.class));
            application.getActionInstance(EditMarkerDialogAction.class, marker,
                    rate, "Edit Marker", player.getPlaybackController(),
                    player.getMediaInfo().getDuration().convert(rate).ticks).actionPerformed(evt);

        } catch (Exception e) {
            // Any failure while building or running the dialog is rethrown unchecked with its
            // cause.
            throw new RuntimeException("Error extracting metadata", e);
        }
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && player.hasCurrentMarker();
    }
}
