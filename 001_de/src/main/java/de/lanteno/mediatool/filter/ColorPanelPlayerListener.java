/*
 * Frame filter that ColorPanelPresenter registers with the player; it reads the presenter's active
 * flag and frame counter and forwards each converter to the presenter's view.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.player.ColorConverter;
import de.lanteno.media.player.FrameAcceptor;

class ColorPanelPlayerListener implements FrameAcceptor {

    final ColorPanelPresenter presenter;

    ColorPanelPlayerListener(ColorPanelPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Accepts only every fourth frame while the presenter is active, to keep CPU usage in check.
     */
    @Override
    public boolean accept(FrameParameters details) {
        if (!presenter.active) {
            return false;
        }
        // The counter reads 0, 1 and 2 on three rejected frames; the fourth read sees 3, so that
        // frame is accepted and the counter resets to 0.
        if (presenter.frameCounter.getAndAdd(1) < 3) {
            return false;
        }
        presenter.frameCounter.set(0);
        return true;
    }

    @Override
    public void setConverter(ColorConverter conv) {
        presenter.view.onFrame(conv);
    }
}
