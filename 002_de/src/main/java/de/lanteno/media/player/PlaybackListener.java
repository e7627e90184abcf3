/*
 * Turns PlaybackPipeline state changes into MediaPlayer states and repeats playback at end of
 * media. RUNNING makes the player PLAYING and PAUSED makes it READY; any other state uses up one
 * repeat unless the count is INFINITE_REPEAT. On EOR or EOM the player falls back to READY, and
 * while repeats remain it replays currentRange or, at end of stream, calls play again if it was
 * playing.
 */
package de.lanteno.media.player;

import de.lanteno.media.av.common.TimeRange;

class PlaybackListener implements ChangeListener2
{
    final MediaPlayer player;

    PlaybackListener(MediaPlayer player)
    {
        this.player = player;
    }

    public void onStateChanged(PlaybackState oldValue, PlaybackState newValue)
    {
        if (newValue == PlaybackState.RUNNING)
        {
            player.setState(PlayerState.PLAYING);
            return;
        }
        else if (newValue == PlaybackState.PAUSED)
        {
            player.setState(PlayerState.READY);
            return;
        }

        if (player.repeatCount != MediaPlayer.INFINITE_REPEAT && player.repeatCount > 0)
        {
            // The decrement comes before the check below, so repeatCount 2 gives one replay (2→1,
            // then 1→0 stops), and 1 gives none.
            player.repeatCount--;
        }

        if (newValue == PlaybackState.EOR || newValue == PlaybackState.EOM)
        {
            PlayerState state = player.getState();

            player.logger.debug("Previous state: {}, repeatCount: {}, isEOS: {}, currentRange: {}",
                    state, player.repeatCount, player.renderer.isEndOfStream(), player.currentRange);

            if (state == PlayerState.PLAYING)
            {
                player.setState(PlayerState.READY);
            }

            // The lock is released before playRange or play, which take it again themselves.
            player.lock.lock();

            if (player.repeatCount > 0 && player.currentRange != null)
            {
                TimeRange range = player.currentRange;
                player.clearPendingSeek();
                player.lock.unlock();

                player.playRange(range);
            }
            else if (player.repeatCount > 0 && player.renderer.isEndOfStream())
            {
                player.lock.unlock();

                if (state == PlayerState.PLAYING)
                {
                    player.play();
                }
            }
            else
            {
                player.lock.unlock();
            }
        }
    }

    @Override
    public void changed(Object oldValue, Object newValue)
    {
        // The raw listener receives Object values and casts them to PlaybackState.
        onStateChanged((PlaybackState) oldValue, (PlaybackState) newValue);
    }
}
