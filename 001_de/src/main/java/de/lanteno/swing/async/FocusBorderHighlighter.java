/*
 * Listens for changes of the permanent focus owner and logs each one together with the new owner's
 * traversal policy. It outlines the new owner with a yellow line border and keeps the owner's
 * previous border in a map keyed by component. When focus leaves that component, the stored border
 * is put back.
 */
package de.lanteno.swing.async;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Highlights the permanent focus owner.
 *
 */
class FocusBorderHighlighter
    implements PropertyChangeListener
{
  Map<JComponent, Border> borders = new HashMap<JComponent, Border>();


  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    final Object newv = evt.getNewValue();
    FocusDebug.log.info("Permanent focus owner changed from {} to {}", evt.getOldValue(), newv);

    if (newv instanceof JComponent) {
      final JComponent comp = (JComponent) newv;

      FocusDebug.log.info("Focus traversal policy of new permanent focus owner: {}", FocusDebug.describeFocusPolicy(comp.getFocusTraversalPolicy(), comp));

      final Border pb = comp.getBorder();

      // A null border is not stored, so restoring it later reads null from the map and sets the
      // border back to null.
      if (pb != null) {
        borders.put(comp, pb);
      }

      comp.setBorder(BorderFactory.createLineBorder(Color.YELLOW));
    }


    final Object oldv = evt.getOldValue();

    if (oldv instanceof JComponent) {
      final JComponent comp = (JComponent) oldv;
      comp.setBorder(borders.remove(comp));
    }
  }
}
