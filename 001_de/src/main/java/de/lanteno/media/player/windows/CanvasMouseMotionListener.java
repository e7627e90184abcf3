/*
 * Shows the canvas's cursor again whenever the mouse moves without a pressed button over the
 * component this adapter is registered on.
 */
package de.lanteno.media.player.windows;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Handles mouse cursor motion inside the media panel.
 */
class CanvasMouseMotionListener extends MouseMotionAdapter {
    /**
     * The canvas whose cursor is shown, fixed at construction.
     */
    final Win32GLVideoCanvas canvas;

    CanvasMouseMotionListener(Win32GLVideoCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        canvas.showCursor();
    }
}
