/*
 * Supplies the refresh dialog. Its ComponentProvider base gets ClearOptionsModel as the model and
 * RefreshDialog as the view, and the fields marked for injection hold the application, storage and
 * owner window. RefreshAction chains setOwner, get and showForResult on a new builder each time.
 */
package de.lanteno.mediatool.browse.refresh;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.AppStorage;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class ClearDialogBuilder
        extends ComponentProvider<ClearOptionsModel, RefreshDialog> {

    @InjectedField
    private final SwingApplication context;

    @InjectedField
    private AppStorage cacheService;

    @InjectedField
    private Window owner;

    public ClearDialogBuilder(ClearDialogBuilderFactory factory, SwingApplication context,
                              AppStorage cacheService) {
        super(ClearOptionsModel.class, RefreshDialog.class);
        this.context = context;
        this.cacheService = cacheService;
    }

    /**
     * Specifies the owner of the dialog.
     */
    public ClearDialogBuilder setOwner(Window owner) {
        // Returns this so that the owner can be set inside that chain.
        this.owner = owner;
        return this;
    }

}
