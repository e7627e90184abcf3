/*
 * Seeks the player five seconds back, clamping at the start of the media.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class Jump5SecBackwardAction extends AbstractPlayerAction implements Jump5SecBackwardBinding{

    public Jump5SecBackwardAction() {
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.Jump5SecBackward.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // five seconds in default ticks
        long pos = player.getPosition().getDefaultTicks() - 5000000L;

        // From 12,000,000 ticks it seeks to 7,000,000; from 5,000,000 or less the result is not
        // positive, so it seeks to the beginning instead.
        if (pos > 0) {
            player.seek(Timestamp2.ofTicks(pos));
        }
        else {
            player.seekToBegin();
        }
    }
}
