/*
 * Drives the canvas's show0, hide0 and updateFrame calls from Swing ancestor events, passing the
 * canvas's own windowPtr and peerPtr fields.
 */
package de.lanteno.uicatalog;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class NSGLCanvasAncestorListener implements AncestorListener {

    final NSGLDemoCanvas canvas;

    NSGLCanvasAncestorListener(NSGLDemoCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void ancestorAdded(AncestorEvent event) {
        canvas.show0(canvas.windowPtr, canvas.peerPtr);
        canvas.updateFrame();
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
        canvas.hide0(canvas.windowPtr, canvas.peerPtr);
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
        // Moves while the canvas is not showing skip the update; ancestorAdded refreshes it when
        // the canvas reappears.
        if(canvas.isShowing()) {
            canvas.updateFrame();
        }
    }
}
