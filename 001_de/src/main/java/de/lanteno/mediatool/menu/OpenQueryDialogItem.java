/*
 * Developer action that opens a Solr query dialog on the index. It uses a client named "main" from
 * the submenu's debugger and makes the window of the triggering event the owner.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.solr.ui.SolrQueryDialog;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.ui.action.BaseAction;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

class OpenQueryDialogItem extends BaseAction {
    final DevelSubmenu submenu;

    OpenQueryDialogItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        SolrQueryDialog q = new SolrQueryDialog(
                submenu.debugger.newClient("main"), 
                EventWindows.windowFor(e), 
                "Query Media Tool Index",
                Dialog.ModalityType.MODELESS, ButtonType.RESIZABLE);
        // The dialog is modeless, so setVisible returns at once and the dialog stays open next to
        // the application.
        q.setVisible(true);
    }
}
