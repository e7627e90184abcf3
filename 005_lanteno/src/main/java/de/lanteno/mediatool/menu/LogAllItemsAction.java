/*
 * Writes the display name of every media provider the media manager returns to the log. The
 * always-true predicate means no provider is filtered out.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Predicates;

import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class LogAllItemsAction extends BaseAction {

    final DevelSubmenu submenu;

    LogAllItemsAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        submenu.mediaManager.find(Predicates.<MediaProvider>alwaysTrue()).forEach(p -> {
            submenu.logger.info(p.getDisplayName());
        });
    }
}
