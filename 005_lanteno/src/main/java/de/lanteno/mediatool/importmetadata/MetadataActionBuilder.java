package de.lanteno.mediatool.importmetadata;

import de.lanteno.app.options.ActionOptions;
import de.lanteno.items.ItemMatcher;
import de.lanteno.media.components.config.MediaSettings;
import de.lanteno.media.components.metadata.MetadataRecord;
import de.lanteno.media.components.mediamanager.MediaService;
import de.lanteno.mvc.InjectedField;
import de.lanteno.mvc.ExportDialogBase;

import java.awt.Window;
import java.util.Collection;
import java.util.List;

/**
 * Fluent builder: each with-method stores its argument and returns this for chaining. Options,
 * owner, items and matchers stay null until set.
 */
public class MetadataActionBuilder extends ExportDialogBase {

    @InjectedField
    private final MediaService mediaService;

    @InjectedField
    private final MediaSettings mediaSettings;

    @InjectedField
    private ActionOptions options;

    @InjectedField
    private Window owner;

    @InjectedField
    private List<MetadataRecord> items;

    @InjectedField
    private Collection<ItemMatcher> matchers;

    /**
     * The factory argument is not kept. Only the two services are stored.
     */
    public MetadataActionBuilder(MetadataActionFactory factory, Class modelClass, Class viewClass, MediaService mediaService, MediaSettings mediaSettings) {
        super(modelClass, viewClass);
        this.mediaService = mediaService;
        this.mediaSettings = mediaSettings;
    }

    public MetadataActionBuilder withOptions(ActionOptions options) {
        this.options = options;
        return this;
    }

    public MetadataActionBuilder withOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    /**
     * Package-private. The raw list is stored as passed and is not copied, so later changes by the
     * caller show through.
     */
    MetadataActionBuilder withItems(List items) {
        this.items = items;
        return this;
    }

    /**
     * Package-private. The collection is stored as passed and is not copied.
     */
    MetadataActionBuilder withMatchers(Collection matchers) {
        this.matchers = matchers;
        return this;
    }

}
