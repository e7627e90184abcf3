package de.lanteno.media.player.windows;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A {@link MouseMotionAdapter} to restore the mouse cursor
 * when the cursor is moved.
 */
class CanvasMouseMotionListener extends MouseMotionAdapter {
    /**
     * Canvas whose cursor is restored on plain mouse movement; drags are not handled.
     */
    final Win32GLVideoCanvas canvas;

    CanvasMouseMotionListener(Win32GLVideoCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        canvas.restoreCursor();
    }
}
