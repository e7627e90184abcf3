/*
 * Menu action that gets its LUT category's folder from the LUT manager and passes that folder to
 * the editing app provider's exportTo. Any exception from either call is caught and shown in an
 * error dialog, so it does not propagate out of the event handler.
 */
package de.lanteno.mediatool.lut;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class OpenLutFolderAction extends BaseAction {

    private final SwingApplication owner;
    private final EditingAppProvider lutService;
    private final LutManager refresher;
    private final LutCategory lutType;
    final LutMenuFactory actionContext;

    public OpenLutFolderAction(LutMenuFactory actionContext, SwingApplication owner, EditingAppProvider lutService,
            LutManager refresher, LutCategory lutType) {
        super(Resources.getString("Actions.OpenLutFolder"));
        this.actionContext = actionContext;
        this.owner = owner;
        this.lutService = lutService;
        this.refresher = refresher;
        this.lutType = lutType;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            lutService.exportTo(refresher.getCategoryFolder(lutType));
        } catch (Exception e) {
            // The owning application and the window the event came from are passed so the error
            // dialog is tied to that window.
            ErrorDialogs.showError(owner, EventWindows.windowOf(actionEvent), e);
        }
    } 

}
