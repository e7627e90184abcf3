/*
 * Component provider for the deliver-to-endpoint dialog. It passes the model and dialog classes to
 * ComponentProvider and carries the values marked @InjectedField. Seven services arrive through
 * the package-private constructor, which ExportTaskFactory calls. The owner window, the endpoint
 * and the item-to-source map are set afterwards through chained setters.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.folders.FolderActionFactory;
import de.lanteno.mediatool.rename.FileNamingPresetService;
import de.lanteno.mediatool.rename.PreviewBuilderFactory;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.content.RegularFile;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.List;
import java.util.Map;

public class ExportTask extends ComponentProvider<DeliverToEndpointDialogModel, DeliverToEndpointDialog> {
    @InjectedField private Window owner;
    @InjectedField private Endpoint endpoint;
    @InjectedField private FolderActionFactory library;
    @InjectedField private CustomConfigLoader settings;
    @InjectedField private PresetManager workspace;
    @InjectedField private PreviewBuilderFactory itemSource;
    @InjectedField private Map<RegularFile, List<SourceItem>> itemComponents;
    @InjectedField private FileNamingPresetService clipCatalog;
    @InjectedField private Renamer resources;
    @InjectedField private VariableRegistry selection;

    /**
     * Package-private, so code outside this package gets instances through ExportTaskFactory.
     * owner, endpoint and itemComponents are left null here until their setters run.
     */
    ExportTask(FolderActionFactory library, CustomConfigLoader settings, PresetManager workspace, PreviewBuilderFactory itemSource, FileNamingPresetService clipCatalog, Renamer resources, VariableRegistry selection) {
        super(DeliverToEndpointDialogModel.class, DeliverToEndpointDialog.class);
        this.library = library;
        this.settings = settings;
        this.workspace = workspace;
        this.itemSource = itemSource;
        this.clipCatalog = clipCatalog;
        this.resources = resources;
        this.selection = selection;
    }

    /**
     * Each setter returns this so the three call-specific values can be chained after create().
     */
    public ExportTask setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public ExportTask setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ExportTask setItemComponents(Map<RegularFile, List<SourceItem>> itemComponents) {
        this.itemComponents = itemComponents;
        return this;
    }
}
