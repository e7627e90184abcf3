/*
 * Opens a DebugInfoDialog for the first selected view item, with the event's window as parent. The
 * selection model is field-injected.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDebugInfoAction extends AbstractAction {

    @Inject
    private SelectionModel<ViewItem> selectionModel;
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    public ShowDebugInfoAction() {
        super("Show debug info");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ViewItem item = selectionModel.selection().first();
        new DebugInfoDialog(EventWindows.windowOf(event), item).showDialog();
    }
}
