/*
 * Injected holder of the services ExportTask needs. It stores them once and hands them to every
 * new ExportTask.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.folders.FolderActionFactory;
import de.lanteno.mediatool.rename.FileNamingPresetService;
import de.lanteno.mediatool.rename.PreviewBuilderFactory;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class ExportTaskFactory {
    private FolderActionFactory library;
    private CustomConfigLoader settings;
    private PresetManager workspace;
    private PreviewBuilderFactory itemSource;
    private FileNamingPresetService clipCatalog;
    private Renamer resources;
    private VariableRegistry selection;

    @Inject
    public ExportTaskFactory(FolderActionFactory library, CustomConfigLoader settings, PresetManager workspace, PreviewBuilderFactory itemSource, FileNamingPresetService clipCatalog, Renamer resources, VariableRegistry selection) {
        this.library = library;
        this.settings = settings;
        this.workspace = workspace;
        this.itemSource = itemSource;
        this.clipCatalog = clipCatalog;
        this.resources = resources;
        this.selection = selection;
    }

    /**
     * Returns a new ExportTask on each call, and all of them share the same service instances. The
     * caller still has to set the owner, the endpoint and the item components.
     */
    public ExportTask create() {
        return new ExportTask(library, settings, workspace, itemSource, clipCatalog, resources, selection);
    }

}
