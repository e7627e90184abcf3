/*
 * Shared base for actions that ask for a folder name and then apply it to the folder selected in
 * the navigator tree. Selection changes enable the action only while the first selected tree node
 * holds a ViewVolumePath. When triggered, the action resets the name property to the subclass
 * default and opens a FolderNameDialog, which edits the property and validates it through
 * isNameTaken. On OK the dialog calls perform. The name is sanitized through a binding, so
 * subclasses read it with getName.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.context.MediaSelection;
import de.lanteno.app.event.EventBus;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.navigator.ViewVolumePath;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.content.Folder;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
abstract class FolderAction extends BaseAction {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String dialogTitle;
    final SwingApplication context;
    final EventBus eventBus;
    final IndexControl folderManager;
    
    /**
     * Raw text the dialog's field is bound to; it can hold characters that getName later replaces.
     */
    final SimpleStringProperty nameProperty = new SimpleStringProperty();
    
    /**
     * Sanitized view of nameProperty that updates on each change: typing "a/b" makes getName
     * return "a:b".
     */
    final StringBinding nameBinding;

    public FolderAction(final String name, String dialogTitle, SwingApplication context, NavigatorViewPart navigatorViewPart, EventBus eventBus, IndexControl folderManager) {
        super(name, navigatorViewPart.getTreeSelection(), context);
        this.dialogTitle = dialogTitle;
        this.context = context;
        this.eventBus = eventBus;
        this.folderManager = folderManager;
        nameBinding = Bindings.createStringBinding(() -> sanitizeName(nameProperty.getValue()), nameProperty);
    }

    @Override
    public void onSelectionChanged(final MediaSelection oldSelection, final MediaSelection newSelection) {
        updateEnabled(newSelection);
    }
    
    private void updateEnabled(final MediaSelection<TreePath> newSelection) {
        setEnabled(getSelectedPath(newSelection) != null);
    }

    /**
     * Only the first selected path counts, and only when its last node's user object is a
     * ViewVolumePath; anything else returns null and disables the action.
     */
    ViewVolumePath getSelectedPath(final MediaSelection<TreePath> treeSelection) {
        if(treeSelection.isEmpty()) {
            log.debug("tree path selection empty");
            return null;
        }
        // Assumes every tree node is a DefaultMutableTreeNode.
        Object o = ((DefaultMutableTreeNode)treeSelection.first().getLastPathComponent()).getUserObject();
        return o instanceof ViewVolumePath ? (ViewVolumePath)o : null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        final ViewVolumePath target = getSelectedPath(selection());
        if(target == null) {
            log.warn("Folder naming action called with null ViewVolumePath");
        } else {
            // The name is reset to the subclass default before each dialog, so a name from a
            // previous run is not carried over.
            nameProperty.set(getDefaultName());
            new FolderNameDialog(this, EventWindows.getWindow(event), dialogTitle, Dialog.ModalityType.APPLICATION_MODAL,
                    new ButtonType[] {
                            ButtonType.SHORT_MESSAGE, 
                            ButtonType.OK_BUTTON, 
                            ButtonType.CANCEL_BUTTON
                    }, target).showDialog();
        }
    }

    private static String sanitizeName(String name) {
        return name.replaceAll("/", ":");
    }
    
    /**
     * Returns the sanitized name, not the raw text the user typed.
     */
    String getName() {
        return nameBinding.getValue();
    }

    Folder getSelectedFolder() {
        ViewVolumePath path = getSelectedPath(selection());
        if (path == null) {
            return null;
        }
        return path.getLocation();
    }

    /**
     * Text placed in the name field when the dialog opens.
     */
    abstract String getDefaultName();

    /**
     * Called during validation while the name is non-empty; true blocks the OK button.
     */
    abstract boolean isNameTaken();
    
    /**
     * Applies the name, called from the dialog's OK handler with the dialog as the owner for error
     * messages.
     */
    abstract void perform(Window dialog);
}
