/*
 * Menu action bound to one view mode; performing it sets that mode on the owning view menu's view
 * state, whatever mode was active before.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.browse.ViewMode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectItemAction extends AbstractAction {
    final ViewMode item;
    final ViewMenu owner;

    SelectItemAction(ViewMenu owner, ViewMode item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.viewState.setViewMode(item);
    }
}
