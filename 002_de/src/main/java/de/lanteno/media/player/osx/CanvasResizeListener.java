/*
 * Refreshes the GLVideoCanvas frame on each resize; the ancestor listener covers moves and
 * visibility.
 */
package de.lanteno.media.player.osx;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class CanvasResizeListener extends ComponentAdapter {
   final GLVideoCanvas canvas;

   CanvasResizeListener(GLVideoCanvas canvas) {
      this.canvas = canvas;
   }

   @Override
   public void componentResized(ComponentEvent e) {
      canvas.updateFrame();
   }
}
