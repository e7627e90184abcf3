package de.lanteno.uicatalog;

import de.lanteno.base.Disposable;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the demo window: the canvas releases its GL context and render thread, then the window is
 * disposed, which ends the demo once no other window is open.
 */
class CanvasWindowListener extends WindowAdapter {

    private final Disposable canvas;

    CanvasWindowListener(Disposable canvas) {
        this.canvas = canvas;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        canvas.dispose();
        e.getWindow().dispose();
    }
}
