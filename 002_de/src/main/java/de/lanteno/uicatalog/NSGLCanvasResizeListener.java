/*
 * Calls the canvas's updateFrame on every resize; other component events fall to
 * ComponentAdapter's empty handlers.
 */
package de.lanteno.uicatalog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class NSGLCanvasResizeListener extends ComponentAdapter {

    final NSGLDemoCanvas canvas;

    NSGLCanvasResizeListener(NSGLDemoCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void componentResized(ComponentEvent componentEvent) {
        canvas.updateFrame();
    }
}
