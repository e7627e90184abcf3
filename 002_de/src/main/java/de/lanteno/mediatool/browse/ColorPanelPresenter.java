/*
 * Connects a player to a colour panel view by installing a frame handler on the player's
 * FrameSink, so sampled frames reach the view. Painting is switched on and off with startPainting
 * and stopPainting; while it is off, every frame is rejected. The frame counter is shared with
 * PlayerEventBridge, and setting it to the threshold makes the next frame get through. dispose
 * removes the frame handler, and any later setPlayer2 call is ignored.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.player.ColorChannel;
import de.lanteno.media.player.FrameSink;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.actions2.PlayerController;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presenter for {@link de.lanteno.mediatool.browse.ColorPanelView}s.
 *
 */
public class ColorPanelPresenter implements Disposable, ColorChangeListener {

    /**
     * Number of frames skipped between two frames handed to the view.
     *
     */
    private static final int REPAINT_THRESHOLD = 3;

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    final ColorPanelView view;

    private PlayerController player;

    private boolean disposed;

    /** Are we waiting for the next frame to arrive? If false, ignore any frames from the player */
    volatile boolean enabled;

    /**
     * Incremented by PlayerEventBridge for each offered frame; a frame is accepted once the count
     * reaches the threshold, and then the count is set back to zero.
     */
    AtomicInteger frameCounter = new AtomicInteger();

    /**
     * Kept so that dispose can remove the frame handler from the same playback controller.
     */
    private PlaybackController playerHandle;

    public ColorPanelPresenter(VideoTrack playbackAspect, ColorPanelView view) {
        this.view = view;
        this.view.addListener(this);
    }

    public void startPainting() {
        // Set before the counter so that the next frame can pass.
        enabled = true;

        // make sure preview updates next frame
        frameCounter.set(REPAINT_THRESHOLD);
        
        // repaint to show the current frame
        if(player != null && player.isState(PlayerState.READY)) {
            ((Component)player.getPlaybackController()).repaint();
        }
    }

    public void stopPainting() {
        enabled = false;
    }

    /**
     * Checks validity first, so an invalid player throws even after disposal. On success the
     * player's FrameSink gets a new bridge and a state listener is added.
     */
    public void setPlayer2(PlayerController player) {
        Preconditions.checkArgument(player.isValid());
        if (disposed) {
            logger.warn("FIXME: setPlayer() called on an already disposed ColorPanelPresenter!");
            return;
        }

        playerHandle = player.getPlaybackController();
        playerHandle.getService(FrameSink.class).setFrameHandler(new PlayerEventBridge(this));

        player.addStateListener((oldState, playerState) -> {
            if (enabled && playerState == PlayerState.READY) {
                frameCounter.set(REPAINT_THRESHOLD);
                // The repaint is posted to the Swing event thread because the state listener's
                // calling thread is not fixed here; the cast assumes the playback controller is a
                // JComponent.
                SwingUtilities.invokeLater(() -> ((JComponent) player.getPlaybackController()).repaint());
            }
        });

        this.player = player;
    }

    public ColorPanelView getView() {
        return view;
    }

    @Override public void onColorChange(boolean reactiveMode, ColorChannel... changed) {
        // color changes need no handling here
    }

    @Override
    public void dispose() {
        // Null when setPlayer2 never succeeded, in which case there is no handler to remove.
        if (playerHandle != null) {
            playerHandle.getService(FrameSink.class).setFrameHandler(null);
        }
        disposed = true;
    }


}
