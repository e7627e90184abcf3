/*
 * Repositions the owning suggestion popup whenever an ancestor of the watched component moves, by
 * calling its positionPopup; added and removed ancestor events are ignored.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class AncestorMoveListener implements AncestorListener {
	final SuggestionPopup owner;

	AncestorMoveListener(SuggestionPopup owner) {
		this.owner = owner;
	}
	
	@Override
    public void ancestorRemoved(AncestorEvent event) {
    }
	
	@Override
	public void ancestorMoved(AncestorEvent event) {
		owner.positionPopup();
	}
	
	@Override
    public void ancestorAdded(AncestorEvent event) {
    }
}
