/*
 * Background loop that carries out MediaPlayer's queued seeks and frame steps on the player's
 * executor thread. It sleeps on the player's condition while nothing is pending, copies
 * pendingSteps and pendingSeek under the lock, and calls the renderer without holding the lock, so
 * new requests can queue meanwhile. A seek goes before steps and loops back without subtracting
 * them; steps are subtracted only after being handled. An interrupt ends the loop, and any other
 * exception is logged and drops all pending work.
 */
package de.lanteno.media.player;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;

class SeekWorker implements Runnable
{
    final MediaPlayer player;

    SeekWorker(MediaPlayer player)
    {
        this.player = player;
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("SeekWorker");

        while(true)
        {
            MediaTrack stream;
            int currentSteps;
            Timestamp2 currentTime;

            try
            {
                player.lock.lock();

                if(player.pendingSteps == 0 &&
                        player.pendingSeek == null)
                {
                    // await releases the lock while waiting; a wakeup with nothing pending runs
                    // through with zero steps and no seek.
                    player.condition.await();
                }

                currentSteps = player.pendingSteps;
                currentTime = player.pendingSeek;
                player.pendingSeek = null;

                player.lock.unlock();

                stream = player.renderer.hasVideo() ?
                        player.renderer.getVideoStream() : player.renderer.getAudioStream();

                if(currentTime != null)
                {
                    currentTime = currentTime.convert(stream.getMetadata());

                    // Audio is muted while the renderer flushes and refills, and finally restores
                    // the volume even when the seek throws.
                    float volume = player.getVolume();
                    player.setVolume(0);

                    try
                    {
                        player.renderer.seekTo(currentTime);
                    }
                    finally
                    {
                        player.setVolume(volume);
                    }

                    // continue to recheck for concurrent step/seek
                    continue;
                }
                else if(currentSteps > 0)
                {
                    // A forward count of any size makes one stepForward call, and then the whole
                    // count is subtracted below.
                    player.renderer.stepForward();
                }
                else if(currentSteps < 0)
                {
                    if(player.renderer.hasVideo())
                    {
                        VideoTrack videoStream = (VideoTrack) stream;

                        // Goes back -currentSteps frames from the video clock and clamps at zero:
                        // for example, 3 steps near the start give a negative target and seek to
                        // ZERO. With no clock time, nothing moves but the steps are still
                        // consumed.
                        Timestamp2 framePos = Timestamp2.ofTicksAtFrameRate(-currentSteps, videoStream.getChromaLocation());

                        Timestamp2 frame = player
                                .renderer
                                .getVideoClock()
                                .getTime();

                        if(frame != null)
                        {
                            Timestamp2 target = frame.minus(framePos)
                                    .convert(videoStream.getMetadata());

                            player.renderer.seekTo(Timestamp2.ZERO.isAfter(target) ?
                                    Timestamp2.ZERO.convert(stream.getMetadata()) : target);

                            if(player.logger.isDebugEnabled())
                            {
                                player.logger.debug("StepSize {}, from {} to {}", currentSteps, frame, target);
                            }
                        }
                    }
                    else
                    {
                        // Audio-only steps are 100 ms each: -2 steps at 1.5 s give 1.3 s, while at
                        // 0.1 s the target is negative and becomes zero.
                        Timestamp2 framePos = Timestamp2.ofTicksIn(currentSteps * -100,
                                TimeBase.MILLISECONDS);

                        Timestamp2 curPos = player.renderer.getAudioClock()
                                .getTime()
                                .minus(framePos);

                        if(Timestamp2.ZERO.isAfter(curPos))
                        {
                            curPos = Timestamp2.ZERO
                                    .convert(stream.getMetadata());
                        }

                        player.renderer.seekTo(curPos);
                    }
                }

                player.lock.lock();
                // Only the handled amount is subtracted, so steps added during the work stay
                // queued.
                player.pendingSteps = player.pendingSteps - currentSteps;
                player.lock.unlock();
            }
            catch(InterruptedException e)
            {
                player.logger.debug("Terminating SeekWorker");
                break;
            }
            catch(Exception e)
            {
                player.logger.error("Failed trying to seek/step back", e);

                // Drops all queued work so that a failing request does not repeat forever.
                player.lock.lock();
                player.pendingSeek = null;
                player.pendingSteps = 0;
                player.lock.unlock();
            }
        }
    }
}
