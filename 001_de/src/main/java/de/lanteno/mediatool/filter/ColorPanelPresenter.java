/*
 * Connects a playback controller to a ColorPanelView. setPlayer2 registers a
 * ColorPanelPlayerListener that throttles frames, and a state listener that forces a repaint when
 * playback turns READY. activate and deactivate toggle the active flag that the listener checks.
 * Setting the frame counter to repaintFrames lets the very next frame through. The presenter
 * registers itself with the view as that view's PlaybackStateListener.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.ColorChannel;
import de.lanteno.media.player.ListenerRegistrar;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.controls.PlaybackController;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorPanelPresenter implements Disposable, PlaybackStateListener {
    private static final int repaintFrames = 3;
    private Logger logger = LoggerFactory.getLogger(getClass());
    final ColorPanelView view;
    private PlaybackController panel;
    private StreamSink player;
    private boolean disposed;
    /**
     * Volatile so that writes from activate and deactivate are visible to the frame listener,
     * whatever thread calls it.
     */
    volatile boolean active;
    AtomicInteger frameCounter = new AtomicInteger();

    public ColorPanelPresenter(VideoStream view, ColorPanelView panel) {
        this.view = panel;
        this.view.addListener(this);
    }

    public void activate() {
        active = true;
        // With the counter at 3, the listener's next getAndAdd reads 3, so the next frame is
        // accepted at once.
        frameCounter.set(repaintFrames);
        if (panel != null && panel.isInState(PlayerState.READY)) {
            ((Component)panel.getRenderer()).repaint();
        }
    }

    public void deactivate() {
        active = false;
    }

    @Override
    public void onStateChanged(boolean enabled, ColorChannel... channels) {
        // TODO paint various channel combinations
    }

    public void setPlayer2(PlaybackController panel) {
        // The controller must already be READY when it is attached.
        Preconditions.checkArgument(panel.isInState(PlayerState.READY));
        if (this.disposed) {
            logger.warn("FIXME: setPlayer() called on an already disposed ColorPanelPresenter!");
            return;
        }
        player = panel.getRenderer();
        player.unwrap(ListenerRegistrar.class).addListener(new ColorPanelPlayerListener(this));
        // Only a change into READY while active resets the counter and repaints, and the repaint
        // is queued on the event thread.
        panel.addStateListener((oldState, newState) -> {
            if (active && newState == PlayerState.READY) {
                frameCounter.set(repaintFrames);
                SwingUtilities.invokeLater(() -> ((Component) panel.getRenderer()).repaint());
            }
        });
        this.panel = panel;
    }

    public ColorPanelView getView() {
        return view;
    }

    @Override
    public void dispose() {
        if (player != null) {
            player.unwrap(ListenerRegistrar.class).addListener(null);
        }
        this.disposed = true;
    }
}
