/*
 * Runs the open-with entry whose key matches actionId. The open-with choices are rebuilt from the
 * data source's current selection on every invocation, so the entry always targets what is
 * selected at click time. If no entry matches the id, the action only logs at debug level and does
 * nothing else.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.framework.context.ActionDataSource;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.actions.BrowserActions;
import de.lanteno.mediatool.item.ItemSelections;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.services.ExternalAppService;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.slf4j.LoggerFactory;

class DefaultAppAction extends BaseAction<MediaItem> {

    private final ExternalAppService services;
    private final String actionId;

    DefaultAppAction(String actionId, String name, ActionDataSource<MediaItem> provider, ActionRegistry injector, ExternalAppService services) {
        super(name, provider, injector);
        this.actionId = actionId;
        this.services = services;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The map is built anew for each click. The entries available, and the items they act on,
        // depend on the selection at this moment.
        Action action = BrowserActions.buildOpenWithMenu(services, ItemSelections.from(this.dataSource).selection())
                .get(actionId);
        if (action != null) {
            action.actionPerformed(e);
        } else {
            LoggerFactory.getLogger(FileMenu.class).debug("No default app found for selection");
        }
    }

}
