/*
 * Steps playback backward in any player state. With video, it pauses and steps one frame at the
 * video frame rate; with audio only, it steps 100 milliseconds.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class StepBackwardAction extends BasePlayerAction {
    @Inject
    public StepBackwardAction(PlaybackController host) {
        super(host);
        setDescription(Resources.getText("Player.Actions.StepBackward.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (host.hasVideo()) {
            VideoStream stream = host.getVideoStream();

            host.pause();

            // Pausing comes first; then a step of -1 at the stream's frame rate is queued.
            TimeValue stepTime = TimeValue.ofRate(-1, stream.getFrameRate());

            host.queueSeek(stepTime);

        } else if (host.hasAudio()) {
            host.queueSeek(TimeValue.of(-100, TimeBase.MILLISECONDS));
        }
    }
}
