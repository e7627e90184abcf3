/*
 * Base for actions that name a folder chosen in the navigator tree. The action is enabled only
 * while the first selected path ends at a tree node whose user object is a ViewNode. When
 * triggered, it seeds nameProperty with the subclass default and opens a modal FolderNamingDialog.
 * That dialog edits nameProperty, checks the name with nameExists and calls performAction on OK.
 * nameBinding provides the name with slashes turned into colons, and subclasses read it through
 * initialize.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.events.EventBus;
import de.lanteno.content.Folder;

import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.DialogOption;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FolderAction extends SelectionEnabledAction {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String dialogTitle;

    /**
     * Passed to ErrorDialogs as the context and used by subclasses to look up instances.
     */
    final SwingApplication selection;
    final EventBus actionContext;
    final ProviderRegistry resourceManager;

    /**
     * Holds the name exactly as typed, kept in step with the dialog's text field in both
     * directions.
     */
    final SimpleStringProperty nameProperty = new SimpleStringProperty();
    /**
     * Derived view of nameProperty used for existence checks and the actual create or rename.
     */
    final StringBinding nameBinding;

    public FolderAction(String name,
                        String dialogTitle,
                        SwingApplication selection,
                        NavigatorModel navigatorModel,
                        EventBus actionContext,
                        ProviderRegistry resourceManager) {

        // The navigator's selected paths drive updateEnabled.
        super(name, navigatorModel.getSelectedPaths(), selection);

        this.dialogTitle = dialogTitle;
        this.selection = selection;
        this.actionContext = actionContext;
        this.resourceManager = resourceManager;

        // Recomputed whenever nameProperty changes: "a/b" becomes "a:b".
        nameBinding = Bindings.createStringBinding(() -> sanitizeName(nameProperty.getValue()), nameProperty);
    }

    @Override
    public void updateEnabled(Selection oldValue, Selection newValue) {
        updateEnabledState(newValue);
    }

    private void updateEnabledState(Selection<TreePath> selection) {
        setEnabled(findSelectedVolume(selection) != null);
    }

    /**
     * Only the first selected path is considered, so with several paths selected the first one
     * decides.
     */
    ViewNode findSelectedVolume(Selection<TreePath> selection) {
        if (selection.isEmpty()) {
            logger.debug("tree path selection empty");
            return null;
        }

        TreePath path = selection.first();
        // Assumes the navigator tree is built from DefaultMutableTreeNode instances.
        DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object object = lastPathComponent.getUserObject();

        if (object instanceof ViewNode) {
            return (ViewNode) object;
        }

        return null;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        ViewNode node = findSelectedVolume(selectionModel.selection());

        if (node == null) {
            logger.warn("Folder naming action called with null ViewVolumePath");
            return;
        }

        // The name is reset on each invocation, so text from an earlier dialog does not carry
        // over.
        nameProperty.set(getDefaultName());

        FolderNamingDialog dialog = new FolderNamingDialog(
                this,
                EventWindows.getWindow(evt),
                dialogTitle,
                Dialog.ModalityType.APPLICATION_MODAL,
                new DialogOption[]{DialogOption.SHORT_MESSAGE,
                        DialogOption.OK_BUTTON,
                        DialogOption.CANCEL_BUTTON},
                node);

        // The dialog is application-modal, so this call blocks until it closes; the work happens
        // in the dialog's onOk.
        dialog.showDialog();
    }

    private static String sanitizeName(String name) {
        // replaceAll takes a regular expression; "/" has no special meaning there, so "a/b/c"
        // becomes "a:b:c".
        return name.replaceAll("/", ":");
    }

    /**
     * Returns the sanitized name, not the raw text in nameProperty.
     */
    String initialize() {
        return nameBinding.getValue();
    }

    Folder getSelectedFolder() {
        final ViewNode volumePath = findSelectedVolume(selectionModel.selection());
        // Null when the selection is empty or does not end at a ViewNode.
        return volumePath == null ? null : volumePath.getNode();
    }

    abstract void performAction(Window parent);
    abstract boolean nameExists() throws IOException;
    abstract String getDefaultName();
}
