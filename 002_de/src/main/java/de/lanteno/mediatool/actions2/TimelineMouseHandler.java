package de.lanteno.mediatool.actions2;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.time.TimeScale;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.RateUtil;
import de.lanteno.mediatool.actions.EditMarkerAction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Turns presses and drags on the timeline into seeks, and double-clicks on a marker into an
 * edit-marker dialog.
 */
class TimelineMouseHandler extends MouseAdapter {
    final PlayerController player;
    final SwingApplication dialogFactory;
    final Timeline timeline;

    TimelineMouseHandler(Timeline owner, PlayerController controller, SwingApplication dialogFactory) {
        this.timeline = owner;
        this.player = controller;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        seekFromEvent(e);
    }

    /**
     * The first drag event flags dragging and pauses playback if it is running; later drag events
     * only seek.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!timeline.dragging) {
            timeline.dragging = true;
            if (player.isState(PlayerState.PLAYING)) player.pause();
        }

        seekFromEvent(e);
    }

    /**
     * Clearing the flag lets controller position updates move the playhead again.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        timeline.dragging = false;
    }


    // ================================================================================
    //
    // UTILS
    //
    // ================================================================================

    private void seekFromEvent(MouseEvent e) {
        // x is clamped only on the left, to the left inset; x past the right edge reaches xToTime
        // unchanged.
        int x = e.getX();
        // keep x inside the left inset of the track area
        if (x < 3) x = 3;

        TimeValue time;
        Marker2 marker = timeline.findMarkerAt(e.getPoint());
        // A click near a marker snaps the seek to the marker start.
        if (marker != null) time = marker.getStart();
        else time = timeline.xToTime(x);

        try {
            if (e.getClickCount() == 2 && marker != null) {
                player.pause();
                player.seek(time);
                // The start time is converted into ticks of the player's rate before it is passed
                // to the edit action.
                TimeScale rate = RateUtil.getRate(player.getPlayer().get(MediaContainer.class));
                dialogFactory.getActionInstance(EditMarkerAction.class, marker, rate, "Edit Marker", player.getPlayer(), Long.valueOf(rate.convertTicks(timeline.videoSource.getStartTime().ticks)), SwingUtilities.getWindowAncestor(timeline)).actionPerformed(new ActionEvent(this, e.getID(), "editMarker"));
            } else {
                player.seek(time);
            }

            // While dragging, the position listener is muted, so the playhead is moved here
            // directly.
            if (timeline.dragging) timeline.setPosition(time);
        } catch (Exception exception) {
            timeline.log.error("seekTo failed", exception);
        }
    }
}
