package de.lanteno.mediatool.importmetadata;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the options dialog of a metadata import in a child injector of the action's application:
 * the dialog gets the owner window and its model, the model gets the imported metadata and the
 * selected files and folders it matches against.
 */
public class ImportActionBuilder {

    private final Class<? extends ImportMetadataModel> modelClass;
    private final Class<? extends ImportMetadataDialog> dialogClass;
    private SwingApplication actionContext;
    private Window owner;
    private Collection<FsNode> options = new ArrayList<>();
    private List<DescriptiveMetaData> items = new ArrayList<>();

    ImportActionBuilder(Class<? extends ImportMetadataModel> modelClass, Class<? extends ImportMetadataDialog> dialogClass) {
        this.modelClass = modelClass;
        this.dialogClass = dialogClass;
    }

    public ImportActionBuilder setActionContext(SwingApplication actionContext) {
        this.actionContext = actionContext;
        return this;
    }

    public ImportActionBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    /**
     * The files and folders the imported metadata is matched against.
     */
    public ImportActionBuilder setOptions(Collection<FsNode> options) {
        this.options = options;
        return this;
    }

    public ImportActionBuilder setItems(List<DescriptiveMetaData> items) {
        this.items = items;
        return this;
    }

    public ImportMetadataDialog build() {
        return actionContext.getInjector()
                .createChild(binder -> {
                    binder.bind(Window.class, () -> owner);
                    binder.bind(List.class, () -> items);
                    binder.bind(Collection.class, () -> options);
                    // one model shared by the dialog and whoever else asks in this scope
                    binder.bind(modelClass).asSingleton();
                })
                .getInstance(dialogClass);
    }
}
