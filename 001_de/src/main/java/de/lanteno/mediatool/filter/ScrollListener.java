/*
 * Fires the owning panel's refresh throttle on every scrollbar adjustment. Scrolling therefore
 * feeds the same throttled refresh as item additions and removals.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollListener implements AdjustmentListener {

  final BrowsePanel owner;
  
  ScrollListener(BrowsePanel owner) {
    this.owner = owner;
  }
  
  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    owner.refreshThrottle.trigger();
  }
  
}
