/*
 * Collects what the delete confirmation dialog needs through chained with-methods: the owner
 * window, the items left after the trash step, and whether some items were already trashed.
 * DeleteAction then calls create() and showForResult() on the result. The inherited provider is
 * parameterized with DeleteDialogMessages and DeleteDialog, whose constructors take exactly these
 * values.
 */
package de.lanteno.mediatool.delete;

import de.lanteno.content.FsNode;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.List;

public class DeleteActionBuilder extends ComponentProvider<DeleteDialogMessages, DeleteDialog> {

    @InjectedField
    private Window window;

    @InjectedField
    private final SwingApplication selectionSource;

    @InjectedField
    private List<FsNode> resources;

    @InjectedField
    private boolean partial;

    final DeleteActionFactory factory;

    public DeleteActionBuilder(DeleteActionFactory builderFactory, SwingApplication appModel) {
        super(DeleteDialogMessages.class, DeleteDialog.class);
        this.factory = builderFactory;
        this.selectionSource = appModel;
    }

    public DeleteActionBuilder withWindow(Window window) {
        this.window = window;
        return this;
    }

    /**
     * Stores the list reference as given, so later changes to the source list show through.
     */
    public DeleteActionBuilder withResources(List<FsNode> resources) {
        this.resources = resources;
        return this;
    }

    public DeleteActionBuilder withPartial(boolean partial) {
        this.partial = partial;
        return this;
    }
}
