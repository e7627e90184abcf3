/*
 * Fluent holder for the preview items, the enabled state and the rename mode that a preset panel
 * needs. Each setter stores its value and returns this for chaining. The constructor hands the
 * view model and panel classes to ComponentProvider, and all three fields carry @InjectedField.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class FileNamingPresetBuilder extends ComponentProvider<FileNamingPresetViewModel, PreviewPanel> {

    @InjectedField
    private ObservableList<PreviewMapping> items;

    @InjectedField
    private ObservableValue<Boolean> enabled;

    @InjectedField
    private RenameMode context;

    /**
     * Package-private, so code outside this package gets builders from
     * FileNamingPresetBuilderFactory.
     */
    FileNamingPresetBuilder() {
        super(FileNamingPresetViewModel.class, PreviewPanel.class);
    }

    public ObservableValue<Boolean> getEnabled() {
        return enabled;
    }

    public FileNamingPresetBuilder setEnabled(ObservableValue<Boolean> property) {
        this.enabled = property;

        return this;
    }

    public ObservableList<PreviewMapping> getItems() {
        return items;
    }

    public FileNamingPresetBuilder setItems(ObservableList<PreviewMapping> items) {
        this.items = items;

        return this;
    }

    public RenameMode getContext() {
        return context;
    }

    public FileNamingPresetBuilder setContext(RenameMode context) {
        this.context = context;

        return this;
    }
}
