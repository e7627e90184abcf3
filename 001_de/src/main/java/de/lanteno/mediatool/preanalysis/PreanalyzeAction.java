/*
 * Menu action that opens the preanalysis dialog for the current selection. The dialog and its
 * worker reach back into this action for the metadata cache, the index service, the logger and the
 * panel of cache choices.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.CacheSelectionPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreanalyzeAction extends SelectionBoundAction<ViewItem> {

    Logger logger = LoggerFactory.getLogger(PreanalyzeAction.class.getName());
    /**
     * The dialog sets this when it builds its content, and the worker reads the choices from it,
     * so it stays null until the dialog has been shown.
     */
    CacheSelectionPanel pipeline;
    final MediaMetadataCache mediaProber;
    final IndexControl analysisService;

    @Inject
    public PreanalyzeAction(SelectionModel<ViewItem> selector, SwingApplication errorReporter,
            MediaMetadataCache mediaProber, IndexControl analysisService) {
        super(Resources.getText("Browser.Actions.Preanalyze"), selector, errorReporter);
        this.mediaProber = mediaProber;
        this.analysisService = analysisService;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's window is both the dialog's owner and the parent that the progress dialog is
        // later opened over.
        Window window = EventWindows.windowOf(e);
        new PreanalyzeDialog(this, EventWindows.windowOf(e), Resources.getText("PreanalyzeDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL, new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON},
                window).showDialog();
    }
}
