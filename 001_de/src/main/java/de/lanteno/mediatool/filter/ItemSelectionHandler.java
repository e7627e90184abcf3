package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.events.ItemSelectionEvent;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Follows the navigator's drilldown in the current panel's filter, on the EDT.
 */
class ItemSelectionHandler extends EdtEventHandler<ItemSelectionEvent> {

  final BrowserPanelManager owner;

  ItemSelectionHandler(BrowserPanelManager owner) {
    this.owner = owner;
  }

  @Override
  protected void handleEventOnEdt(ItemSelectionEvent event) {
    owner.onDrilldownChanged(event);
  }
}
