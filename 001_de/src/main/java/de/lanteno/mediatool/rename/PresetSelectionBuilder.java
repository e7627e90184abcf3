/*
 * Fluent builder for FileNamingDialog, passing NamingPreviewRequest and FileNamingDialog to
 * ComponentProvider. PreviewComponents comes from the constructor. Input files, owner window,
 * settings and pattern are set through chained setters and stay null until set. All are marked
 * @InjectedField and none has a getter.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.SourceItem;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.List;

public class PresetSelectionBuilder extends ComponentProvider<NamingPreviewRequest, FileNamingDialog> {

    @InjectedField
    private PreviewComponents dependencies;

    @InjectedField
    private List<SourceItem> inputFiles;
    @InjectedField
    private Window owner;
    @InjectedField
    private RenameSettings settings;
    @InjectedField
    private String pattern;

    /**
     * Called by PreviewBuilderFactory.create with that factory's injected PreviewComponents.
     */
    public PresetSelectionBuilder(PreviewComponents dependencies) {
        super(NamingPreviewRequest.class, FileNamingDialog.class);
        this.dependencies = dependencies;
    }

    public PresetSelectionBuilder setInputFiles(List<SourceItem> inputFiles) {
        this.inputFiles = inputFiles;
        return this;
    }

    public PresetSelectionBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public PresetSelectionBuilder setSettings(RenameSettings settings) {
        this.settings = settings;
        return this;
    }

    public PresetSelectionBuilder setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }
}
