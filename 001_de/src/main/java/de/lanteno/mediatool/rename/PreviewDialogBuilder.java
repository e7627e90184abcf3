/*
 * Fluent builder for BatchRenameDialog, passing PreviewDialogContext and BatchRenameDialog to
 * ComponentProvider. Dependencies are fixed at construction. Options, settings, input files and
 * the owner window are set through chained setters, read back through getters, and stay null until
 * set.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.SourceItem;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.List;

public class PreviewDialogBuilder extends ComponentProvider<PreviewDialogContext, BatchRenameDialog> {
    /**
     * Package-private: in the code here, PresetModule.createBuilder is the only caller.
     */
    PreviewDialogBuilder(PreviewComponents dependencies) {

        super(PreviewDialogContext.class,
                BatchRenameDialog.class);
        this.dependencies = dependencies;
    }

    @InjectedField
    private final PreviewComponents dependencies;

    @InjectedField
    private List<SourceItem> inputFiles;
    @InjectedField
    private RenameSettings settings;
    @InjectedField
    private DialogOptions options;
    @InjectedField
    private Window owner;

    public DialogOptions getOptions() {
        return options;
    }

    public PreviewDialogBuilder setOptions(DialogOptions options) {
        this.options = options;
        return this;
    }

    public RenameSettings getSettings() {
        return settings;
    }

    public PreviewDialogBuilder setSettings(RenameSettings settings) {
        this.settings = settings;
        return this;
    }

    public List<SourceItem> getInputFiles() {
        return inputFiles;
    }

    /**
     * The list is stored as given and returned by getInputFiles, and the builder is returned for
     * chaining.
     */
    public PreviewDialogBuilder setInputFiles(List<SourceItem> audioData) {
        this.inputFiles = audioData;
        return this;
    }

    public Window getOwner() {
        return owner;
    }

    public PreviewDialogBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }
}
