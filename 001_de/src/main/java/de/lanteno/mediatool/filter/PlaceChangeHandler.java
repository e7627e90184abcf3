package de.lanteno.mediatool.filter;

import de.lanteno.ui.place.PlaceChangeEvent;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Shows the browse panel of each new place, on the EDT.
 */
class PlaceChangeHandler extends EdtEventHandler<PlaceChangeEvent> {

  final BrowserPanelManager owner;

  PlaceChangeHandler(BrowserPanelManager owner) {
    this.owner = owner;
  }

  @Override
  protected void handleEventOnEdt(PlaceChangeEvent event) {
    owner.handlePlaceEvent(event.getPlace());
  }
}
