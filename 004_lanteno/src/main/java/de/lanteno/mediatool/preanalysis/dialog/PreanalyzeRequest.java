/*
 * Dialog request that pairs the options type with the dialog type and carries the parent window
 * and application context in fields marked as provided. setWindow returns the request itself, so
 * callers can chain it straight into showing the dialog.
 */
package de.lanteno.mediatool.preanalysis.dialog;



import de.lanteno.mediatool.preanalysis.PreanalyzeDialog;
import de.lanteno.mediatool.preanalysis.PreanalyzeAction;
import de.lanteno.dialogs.DialogRequest;
import de.lanteno.dialogs.Provided;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;

public class PreanalyzeRequest extends DialogRequest<PreanalyzeOptions, PreanalyzeDialog> {

    @Provided
    private Window window;

    @Provided
    private final SwingApplication context;

    final PreanalyzeRequestFactory factory;

    public PreanalyzeRequest(final PreanalyzeRequestFactory factory, final SwingApplication context) {
        super(PreanalyzeOptions.class, PreanalyzeDialog.class);
        this.factory = factory;
        this.context = context;
    }

    public PreanalyzeRequest setWindow(final Window window) {
        this.window = window;
        return this;
    }

}
