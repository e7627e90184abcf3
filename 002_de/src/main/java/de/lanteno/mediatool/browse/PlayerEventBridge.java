/*
 * Frame filter handed to the player that lets through only some frames while the presenter is
 * enabled and passes their channel data to the presenter's view.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.player.ChannelLayout;
import de.lanteno.media.player.FrameFilter;

/**
 * Internal implementation passed to the player.
 */
class PlayerEventBridge implements FrameFilter {

    final ColorPanelPresenter presenter;

    PlayerEventBridge(ColorPanelPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean accepts(FrameParams frame) {
        // When painting is off, the counter is not touched.
        if (!presenter.enabled) {
            return false;
        }

        // Starting from 0, the counter reads 0, 1 and 2 on three rejected frames, and the fourth
        // frame reads 3 and is accepted, so one frame in four passes; after startPainting sets the
        // counter to 3, the next frame passes at once.
        if (presenter.frameCounter.getAndAdd(1) < 3) {
            return false;
        }

        // reset the counter after a frame is accepted
        presenter.frameCounter.set(0);
        return true;

    }

    @Override
    public void process(ChannelLayout layout) {
        presenter.view.handlePlayerEvent(layout);
    }
}
