/*
 * Plays the range between the in and out points, but only while the player is ready or playing.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Range;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class PlayIn2OutAction extends AbstractPlayerAction implements PlayIn2OutBinding {

    public PlayIn2OutAction() {
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.PlayIn2Out.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (player.isState(PlayerState.READY) || player.isState(PlayerState.PLAYING)) {
            // A missing in point defaults to zero and a missing out point to the media duration,
            // so with only an in point at 10 s in a 60 s file the range starts at 10 s and lasts
            // 50 s.
            Timestamp2 beg = player.getInPoint() != null ? player.getInPoint() : Timestamp2.ZERO;
            Timestamp2 end = player.getOutPoint() != null ? player.getOutPoint()
                    : player.getMediaInfo().getDuration();
            Timestamp2 duration = end.minus(beg);
            player.playRange(Range.of(beg, duration));
        }
    }
}
