/*
 * Seeks the player forward by a fixed 5000000 ticks, or to its default point when the target would
 * not lie before the media duration.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ForwardJumpAction extends AbstractPlayerAction implements ForwardJump {

    public ForwardJumpAction() {
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.Jump5SecFoward.Description"));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Timestamp2 newPosition = player.getPosition().plus(Timestamp2.ofTicks(5000000L));
        // isBefore is strict, so a target exactly at the duration also falls back to
        // seekToDefaultPoint.
        if (newPosition.isBefore(player.getMediaInfo().getDuration())) {
            player.seek(newPosition);
        } else {
            player.seekToDefaultPoint();
        }
    }

}
