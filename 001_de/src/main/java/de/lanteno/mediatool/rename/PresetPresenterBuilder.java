/*
 * Fluent builder for a RenameController and FileNamingForm pair, with both class literals passed
 * to ComponentProvider. PreviewComponents.create supplies four collaborators that stay fixed. The
 * caller sets input files, settings, dialog options and a DialogResult supplier through chained
 * setters before the provider uses them. Every field, final and settable alike, carries
 * @InjectedField. The settable fields stay null until set, and getters return them as stored.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.util.List;
import java.util.function.Supplier;

public class PresetPresenterBuilder extends ComponentProvider<RenameController, FileNamingForm> {

    @InjectedField
    private final PresetEditorFactory presets;
    @InjectedField
    private final VariableRegistry fileSource;
    @InjectedField
    private final Renamer outputOptions;

    @InjectedField
    private List<SourceItem> inputFiles;
    @InjectedField
    private RenameSettings settings;
    @InjectedField
    private DialogOptions options;
    @InjectedField
    private Supplier<DialogResult> fileSupplier;
    @InjectedField
    private final CustomConfigLoader mediaComponents;

    /**
     * Package-private: in the code here, only PreviewComponents.create builds instances, passing
     * its injected services in this order.
     */
    PresetPresenterBuilder(PresetEditorFactory presets,
            VariableRegistry fileSource,
            Renamer outputOptions,
            CustomConfigLoader mediaComponents) {
        super(RenameController.class, FileNamingForm.class);
        this.presets = presets;
        this.fileSource = fileSource;
        this.outputOptions = outputOptions;
        this.mediaComponents = mediaComponents;
    }

    public List<SourceItem> getInputFiles() {
        return inputFiles;
    }

    /**
     * Each setter stores its value as given, with no null check, and returns this so calls can be
     * chained.
     */
    public PresetPresenterBuilder setInputFiles(List<SourceItem> inputFiles) {
        this.inputFiles = inputFiles;
        return this;
    }

    public RenameSettings getSettings() {
        return settings;
    }

    public PresetPresenterBuilder setSettings(RenameSettings settings) {
        this.settings = settings;
        return this;
    }

    public DialogOptions getOptions() {
        return options;
    }

    public PresetPresenterBuilder setOptions(DialogOptions options) {
        this.options = options;
        return this;
    }

    public Supplier<DialogResult> getFileSupplier() {
        return fileSupplier;
    }

    public PresetPresenterBuilder setFileSupplier(Supplier<DialogResult> fileSupplier) {
        this.fileSupplier = fileSupplier;
        return this;
    }

    /**
     * Getters for the four collaborators fixed at construction.
     */
    public Renamer getOutputOptions() {
        return outputOptions;
    }

    public PresetEditorFactory getPresets() {
        return presets;
    }

    public VariableRegistry getFileSource() {
        return fileSource;
    }

    public CustomConfigLoader getMediaComponents() {
        return mediaComponents;
    }
}
