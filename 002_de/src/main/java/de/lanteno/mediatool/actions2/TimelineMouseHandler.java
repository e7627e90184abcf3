/*
 * Turns mouse presses and drags on the timeline slider into player seeks. A press or drag snaps to
 * a marker under the pointer, and otherwise converts the pointer's x to a time. A double-click on
 * a marker also opens the marker editor. The first drag event pauses a playing player, and release
 * ends the drag.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.controls.EditMarkerAction;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.TimelineSlider;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.player.PlayerState;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;


public class TimelineMouseHandler extends MouseAdapter {
    final PlaybackController player;
    final SwingApplication dialogFactory;
    final TimelineSlider timeline;
    /**
     * This flag is the handler's own: set by the first drag event and cleared on release.
     */
    boolean dragging;

    public TimelineMouseHandler(TimelineSlider owner, PlaybackController controller, SwingApplication dialogFactory) {
        this.timeline = owner;
        this.player = controller;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        seekFromEvent(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Pauses only once per drag, and only if the player was playing; playback is not resumed
        // on release.
        if (!dragging) {
            dragging = true;
            if (player.getState() == PlayerState.PLAYING) player.pause();
        }

        seekFromEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragging = false;
    }


    // ================================================================================
    //
    // UTILS
    //
    // ================================================================================

    private void seekFromEvent(MouseEvent e) {
        int x = e.getX();
        // keep x inside the left inset of the track area
        if (x < 3) x = 3;

        TimeValue time;
        // When a marker lies under the pointer, the seek snaps to its timestamp instead of the raw
        // x position.
        Marker marker = timeline.findMarkerAt(e);
        if (marker != null) time = marker.getTimestamp();
        else time = timeline.xToTime(x);

        try {
            // A double-click on a marker pauses playback, seeks to the marker and opens the
            // edit-marker action; every other press or drag only seeks.
            if (e.getClickCount() == 2 && marker != null) {
                player.pause();
                player.seek(time);
                // The edit action converts the marker's times into the media's time base itself.
                dialogFactory.getActionInstance(EditMarkerAction.class, player).actionPerformed(new ActionEvent(this, e.getID(), "editMarker"));
            } else {
                player.seek(time);
            }

            // While dragging, the slider position is set directly so the playhead follows the
            // pointer.
            if (dragging) timeline.setPosition(time);
        } catch (Exception exception) {
            timeline.log.error("seekTo failed", exception);
        }
    }
}
