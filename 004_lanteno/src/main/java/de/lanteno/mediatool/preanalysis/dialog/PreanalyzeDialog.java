/*
 * Application-modal dialog with start and cancel buttons that shows the pre-analysis settings
 * panel. The panel comes from the injected options holder, so building the content and returning
 * the result both hand back the same panel instance, and edits in that panel refresh the button
 * states.
 */
package de.lanteno.mediatool.preanalysis.dialog;

import de.lanteno.mediatool.PreanalysisSettingsPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;

public class PreanalyzeDialog extends ButtonDialog {

    private final PreanalyzeOptions params;

    @Inject
    public PreanalyzeDialog(
            final Window parent,
            final PreanalyzeOptions params) {
        super(parent,
                Resources.getString("PreanalyzeDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);
        this.params = params;

        setOkButtonText(Resources.getString("PreanalyzeDialog.Buttons.Start"));

    }

    @Override
    protected void buildContent(final Container container) {
        final PreanalysisSettingsPanel content = params.getOptions();
        // Each change in the panel calls updateButtons, so button enablement follows the panel's
        // current state.
        content.setChangeListener(this::updateButtons);
        container.add(content);
    }

    protected PreanalysisSettingsPanel createPanel() {
        return params.getOptions();
    }

    @Override
    protected Object getContent() {
        return createPanel();
    }
}
