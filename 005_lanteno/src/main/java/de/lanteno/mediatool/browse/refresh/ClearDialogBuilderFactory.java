package de.lanteno.mediatool.browse.refresh;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.datastore.AppStorage;

import javax.inject.Inject;

/**
 * Factory to create a {@link ClearDialogBuilder} used to ask for {@link CacheClearOptions}.
 */
public class ClearDialogBuilderFactory {

    private final SwingApplication context;
    private final AppStorage settings;

    @Inject
    public ClearDialogBuilderFactory(SwingApplication context, AppStorage settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * @return a new dialog builder used to create dialogs for cache clearing.
     */
    public ClearDialogBuilder createBuilder() {
        // Each call returns a fresh builder, so an owner set for one dialog does not carry over to
        // the next.
        return new ClearDialogBuilder(this, context, settings);
    }
}
