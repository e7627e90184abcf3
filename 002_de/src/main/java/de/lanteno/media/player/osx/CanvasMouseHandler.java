/*
 * Turns mouse input on a player's GLVideoCanvas into playback and view changes. Alt-press in full
 * screen seeks, double-click toggles full screen, dragging shifts the video surface through
 * PlayerControls, and the wheel scales brightness at the pointer. Press and drag share lastPoint,
 * so each drag delta is measured from the previous press or drag position.
 */
package de.lanteno.media.player.osx;

import de.lanteno.media.codec.PointF;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.media.player.PlayerControls;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse gestures for video renderer
 */
public class CanvasMouseHandler extends MouseAdapter {
   private MediaPlayer player;
   private GLVideoCanvas canvas;
   private final PlayerControls videoControl;
   private Point lastPoint;

   public CanvasMouseHandler(MediaPlayer player) {
      this.player = player;
      // The player's renderer must be a GLVideoCanvas, or this cast throws ClassCastException.
      this.canvas = (GLVideoCanvas) player.getVideoRenderer();
      videoControl = canvas.getService(PlayerControls.class);
   }

   @Override
   public void mousePressed(MouseEvent e) {
      lastPoint = e.getPoint();
      if (canvas.isFullScreen() && e.isAltDown()) {
         // Alt-click in full screen seeks proportionally to the horizontal position
         int screenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
         int x = e.getX();
         // Multiplying before dividing keeps the fraction: with a 1000-tick duration, a click at
         // x=960 on a 1920-wide screen gives 1000*960/1920 = 500 ticks, the midpoint.
         long targetTicks = player.getMediaInfo().getDuration().ticks * x / screenWidth;
         player.seek(Timestamp2.ofTicksIn(targetTicks, TimeBase.TICKS));
      }
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      if (videoControl.isMuted()) {
         return;
      }
      moveBy(e.getPoint());
      // Updated only after moveBy, so the delta just applied is measured from the old point.
      lastPoint = e.getPoint();
      canvas.repaint();
   }

   @Override
   public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2) {
         canvas.toggleFullScreen();
      }
   }

   @Override
   public void mouseWheelMoved(MouseWheelEvent e) {
      Point center = e.getPoint();
      // Each wheel event multiplies brightness by 1 + units/250, where units is signed by the wheel
      // direction, so 3 units downward gives 1.012. A non-positive result is not applied.
      float scale = videoControl.getBrightness() * (1f + (float) e.getUnitsToScroll() / 250);
      if (scale > 0) {
         videoControl.setColor(scale, center.x, center.y);
         canvas.repaint();
      }
   }

   private void moveBy(Point newPoint) {
      // Deltas are old minus new, so dragging 10 pixels right lowers the surface x offset by 10.
      float dx = lastPoint.x- newPoint.x;
      float dy = lastPoint.y- newPoint.y;
      PointF prev = videoControl.getVideoSurface();
      videoControl.setVideoSurface(new PointF(prev.x + dx, prev.y + dy));
   }
}
