/*
 * Gathers what an import action needs. ImportActionFactory.create supplies the index control and
 * config loader, which are fixed at construction. The model and view classes go to
 * ComponentProvider. The remaining @InjectedField fields are filled later through the setters.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.Collection;
import java.util.List;

/**
 * Fluent builder: each setter stores its argument and returns this for chaining. Options,
 * owner, items and matchers stay null until set.
 */
public class ImportActionBuilder extends ComponentProvider {

    @InjectedField
    private final IndexControl mediaService;

    @InjectedField
    private final CustomConfigLoader mediaSettings;

    @InjectedField
    private SwingApplication options;

    @InjectedField
    private Window owner;

    @InjectedField
    private List<DescriptiveMetaData> items;

    @InjectedField
    private Collection<FsNode> matchers;

    /**
     * The factory argument is taken but not kept; only the index control and config loader are
     * stored.
     */
    public ImportActionBuilder(ImportActionFactory factory, Class modelClass, Class viewClass, IndexControl mediaService, CustomConfigLoader mediaSettings) {
        super(modelClass, viewClass);
        this.mediaService = mediaService;
        this.mediaSettings = mediaSettings;
    }

    public ImportActionBuilder setActionContext(SwingApplication options) {
        this.options = options;
        return this;
    }

    public ImportActionBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    /**
     * The raw List is assigned unchecked, so callers must pass DescriptiveMetaData elements; the
     * compiler will not catch anything else.
     */
    ImportActionBuilder setItems(List items) {
        this.items = items;
        return this;
    }

    /**
     * Despite its name, this setter fills matchers, whose elements must be FsNode; the options
     * field is filled by setActionContext instead.
     */
    ImportActionBuilder setOptions(Collection matchers) {
        this.matchers = matchers;
        return this;
    }

}
