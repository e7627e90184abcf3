/*
 * Keeps the GLVideoCanvas's native view in step with its Swing hierarchy. It shows the view
 * through the canvas's window pointer and handle when the canvas is added, hides it when removed,
 * and refreshes its frame on moves while visible.
 */
package de.lanteno.media.player.osx;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class CanvasAncestorListener implements AncestorListener {
   final GLVideoCanvas canvas;

   CanvasAncestorListener(GLVideoCanvas canvas) {
      this.canvas = canvas;
   }

   @Override
   public void ancestorAdded(AncestorEvent e) {
      canvas.show0(canvas.nsWindowPtr, canvas.nativeHandle);
      canvas.updateFrame();
   }

   @Override
   public void ancestorRemoved(AncestorEvent e) {
      canvas.hide0(canvas.nsWindowPtr, canvas.nativeHandle);
   }

   @Override
   public void ancestorMoved(AncestorEvent e) {
      if (canvas.isShowing()) {
         canvas.updateFrame();
      }
   }
}
