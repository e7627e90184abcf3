package de.lanteno.mediatool.dragdrop;

import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A recognizer not bound to any component or mouse listener. Gestures are fed to it explicitly by
 * the transfer handler.
 */
class DragRecognizer extends DragGestureRecognizer {

  /**
   * Creates a {@link DragGestureRecognizer} on the default drag source without component or
   * source actions; both are set when a drag gesture is started.
   */
  DragRecognizer(DragGestureListener dgl) {
    // Component and source actions stay empty until a drag is started.
    super(DragSource.getDefaultDragSource(), null, 0, dgl);
  }

  /**
   * No listeners are registered; drags are started through startDragGesture.
   */
  @Override
  protected void registerListeners() {
  }

  /**
   * Nothing to unregister.
   */
  @Override
  protected void unregisterListeners() {
  }

  /**
   * Rebinds component and actions on every call, so one recognizer can serve any component. The
   * appended mouse event becomes the trigger event of the fired gesture.
   */
  void startDragGesture(JComponent c, MouseEvent e, int sourceActions, int action) {
    setComponent(c);
    setSourceActions(sourceActions);
    appendEvent(e);
    fireDragGestureRecognized(action, e.getPoint());
  }
}
