/*
 * Turns mouse input on a video component into pan and zoom changes of its VideoView, unwrapped
 * once from the component as a StreamSink, and repaints after each change. A press records the
 * start point, each drag shifts the pivot by the pointer delta and becomes the new start, the
 * wheel rescales around the pointer, and a double click activates a Toggleable component.
 */
package de.lanteno.media.player.render;

import de.lanteno.media.av.PointF;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.VideoView;
import de.lanteno.media.player.osx.DualPointMouseWheelEvent;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class PanZoomHandler extends MouseAdapter {

    private Component component;
    private final VideoView transform;
    private Point lastPoint;

    public PanZoomHandler(Component component) {
        this.component = component;
        this.transform = ((StreamSink) component).unwrap(VideoView.class);
    }

    @Override
    public void mousePressed(MouseEvent me) {
        lastPoint = (me instanceof DualPointMouseWheelEvent) ? ((DualPointMouseWheelEvent) me).getSecondPoint() : me.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        // Panning is ignored while the view auto-fits; otherwise lastPoint must come from a prior
        // press.
        if (transform.isAutoFit()) {
            return;
        }
        Point newPoint = (me instanceof DualPointMouseWheelEvent) ? ((DualPointMouseWheelEvent) me).getSecondPoint() : me.getPoint();
        pan(newPoint);
        lastPoint = newPoint;
        component.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2 && component instanceof Toggleable) {
            ((Toggleable) component).activate();
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        Point point = (mwe instanceof DualPointMouseWheelEvent) ? ((DualPointMouseWheelEvent) mwe).getSecondPoint() : mwe.getPoint();
        // Scroll amount 3 and rotation 1 give factor 1.012, and rotation -1 gives 0.988; a product
        // of -250 or less makes the scale non-positive, which the check skips.
        float scale = transform.getScaleX() * (1f + (mwe.getScrollAmount() * mwe.getWheelRotation() / 250f));
        if (scale > 0) {
            transform.setScale(scale, point.x, point.y);
            component.repaint();
        }
    }

    private void pan(Point newPoint) {
        // The pivot moves against the drag: going from x=100 to x=110 adds -10.
        float translateX = lastPoint.x - newPoint.x;
        float translateY = lastPoint.y - newPoint.y;
        PointF oldTrans = transform.getPivot();
        transform.setPivot(new PointF(oldTrans.x + translateX, oldTrans.y + translateY));
    }
}
