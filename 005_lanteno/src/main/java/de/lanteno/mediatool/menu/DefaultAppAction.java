/*
 * Menu action that runs whichever action is registered under its app id for the current browse
 * selection.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.SelectionModel;
import de.lanteno.mediatool.actions.ActionBuilder;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.mediatool.browse.BrowseEntry;
import de.lanteno.mediatool.browse.BrowseSelection;
import de.lanteno.mediatool.services.ServiceRegistry;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultAppAction extends SelectionEnabledAction<BrowseEntry> {

    private final ServiceRegistry services;
    private final String appId;

    DefaultAppAction(String appId, String name, SelectionModel<BrowseEntry> selection, Application context, ServiceRegistry services) {
        super(name, selection, context);
        this.appId = appId;
        this.services = services;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action map is rebuilt from the selection on every invocation, so the lookup follows
        // the selection at click time. An id missing from the map only produces a debug log entry.
        Action a = ActionBuilder.actionsFor(this.services, BrowseSelection.of(this.model).selection()).get(this.appId);
        if (a != null) {
            a.actionPerformed(e);
        } else {
            Logger log = LoggerFactory.getLogger(FileSubmenu.class);
            log.debug("No default app found for selection");
        }
    }
}
