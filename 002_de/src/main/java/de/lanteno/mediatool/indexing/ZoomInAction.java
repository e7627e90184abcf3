/*
 * Grows grid thumbnails by 32 and publishes the old and new sizes as a property change on the
 * event bus. It is enabled only in grid mode while the size is below 512.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.ViewMode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;

class ZoomInAction extends AbstractAction {

    final ViewMenu owner;

    ZoomInAction(ViewMenu owner) {
        this.owner = owner;
    }
    
    public void actionPerformed(ActionEvent e) {
        int current = owner.viewState.getThumbnailSize();
        // Example: a size of 480 becomes 512, after which isEnabled returns false.
        int newValue = current + 32;
        owner.viewState.setThumbnailSize(newValue);
        owner.eventBus.publish(new PropertyChangeEvent(owner.viewState, "de.lanteno.mediatool.browsePanel.grid.itemSize", current, newValue));
    }

    @Override
    public boolean isEnabled() {
        return owner.viewState.getViewMode() == ViewMode.GRID && owner.viewState.getThumbnailSize() < 512;
    }
}
