package de.lanteno.mediatool.export2;

import de.lanteno.datastore.DataStore;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

/**
 * Options dialog over a model of type T that lives in a settings store. When the content is built
 * the store gets its defaults (loadData), the model is read from it (readSettings), the settings
 * beyond the model are taken over (loadSettings) and the controls bound to the model are built
 * (buildOptions). OK writes the model back (saveSettings) and the dialog's value is the model.
 */
public abstract class MarkerDialogBase<T> extends ButtonDialog<T> {

    private final DataStore settings;

    private T model;

    protected MarkerDialogBase(Window owner, String title, DataStore settings) {
        this(owner, title, ModalityType.APPLICATION_MODAL, settings, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
    }

    protected MarkerDialogBase(Window owner, String title, ModalityType modality, DataStore settings,
            ButtonType... buttons) {
        super(owner, title, modality, buttons);
        this.settings = settings;
    }

    public T getModel() {
        return model;
    }

    @Override
    protected void buildContent(Container content) {
        loadData(settings);
        model = readSettings(settings);
        loadSettings(settings, model);
        buildOptions(content);
    }

    @Override
    protected void onOk() {
        saveSettings();
        super.onOk();
    }

    @Override
    protected void onHelp() {
        openHelpLink();
    }

    @Override
    protected T resultValue() {
        return model;
    }

    /** Writes the model into the settings store. */
    protected void saveSettings() {
        storeSettings(model, settings);
    }

    /** Does nothing unless the dialog has a help link. */
    protected void openHelpLink() {
    }

    /** Puts the default of every value readSettings reads into the store, as transient values. */
    protected abstract void loadData(DataStore settings);

    protected abstract T readSettings(DataStore settings);

    /** Takes over from the store what the dialog's owner keeps beside the model. */
    protected abstract void loadSettings(DataStore settings, T model);

    protected abstract void storeSettings(T model, DataStore settings);

    protected abstract void buildOptions(Container content);
}
