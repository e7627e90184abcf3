/*
 * Menu action that runs Swing's standard copy action with the event's source set to the context
 * menu's component, so that component's TransferHandler supplies the copied data.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.TransferHandler;

class CopyAction2 extends BaseAction {
    final ItemContextMenu contextMenu;

    CopyAction2(ItemContextMenu contextMenu, String text) {
        super(text);
        this.contextMenu = contextMenu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        e.setSource(contextMenu.component);
        TransferHandler.getCopyAction().actionPerformed(e);
    }
}
