/*
 * Steps playback forward, but only while the player is READY or PLAYING. With video, it pauses and
 * steps one frame at the video frame rate; with audio only, it steps 100 milliseconds. With
 * neither stream, nothing happens.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class StepForwardAction extends BasePlayerAction {
    @Inject
    public StepForwardAction(PlaybackController host) {
        super(host);
        setDescription(Resources.getText("Player.Actions.StepForward.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (host.isInState(PlayerState.READY) || host.isInState(PlayerState.PLAYING)) {
            if (host.hasVideo()) {
                VideoStream stream = host.getVideoStream();

                host.pause();

                // Mirror of the backward step: +1 at the stream's frame rate, queued only after
                // pause().
                TimeValue stepTime = TimeValue.ofRate(1, stream.getFrameRate());

                host.queueSeek(stepTime);

            } else if (host.hasAudio()) {
                host.queueSeek(TimeValue.of(100, TimeBase.MILLISECONDS));
            }
        }
    }
}
