/*
 * Context-menu registry of full-screen commands. One FullScreenCommandAction is stored under each
 * FullScreenCommand's action name, four entries in all.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.ContextMenuBuilder;

public class FullScreenActions extends ContextMenuBuilder {

    FullScreenActions(PlayerViewControls actionFactory, SwingApplication injector) {
        for (FullScreenCommand fullScreenCommand : FullScreenCommand.values()) {
            put(fullScreenCommand.getActionName(), new FullScreenCommandAction(actionFactory, fullScreenCommand, injector));
        }
    }
}
