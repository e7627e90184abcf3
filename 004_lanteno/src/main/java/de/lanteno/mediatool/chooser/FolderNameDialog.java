/*
 * Dialog where the user types a folder name for a FolderAction, such as a new folder or a rename.
 * Its text field is bound to the action's name property, and each edit runs validateInput. That
 * method checks the name in a fixed order, shows a warning for the first problem and enables OK
 * only when none is found. Pressing OK, or Enter while the name is valid, lets the action perform
 * before the dialog closes.
 */
package de.lanteno.mediatool.chooser;


import de.lanteno.mediatool.folders.NewFolderNameListener;
import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.ViewVolumePath;
import de.lanteno.platform.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.vfs.MediaException;
import de.lanteno.content.Folder;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class FolderNameDialog extends ButtonDialog<Void> {

    final FolderAction owner;
    final ViewVolumePath target;
    /**
     * Result of the last validateInput call; the Enter key handler reads it to avoid bypassing the
     * disabled OK button.
     */
    private boolean valid;

    FolderNameDialog(final FolderAction owner, final Window parent, final String title, final Dialog.ModalityType modalityType, final ButtonType[] buttons, final ViewVolumePath target) {
        super(parent, title, modalityType, buttons);
        this.owner = owner;
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void layoutContent(Container contentPanel) {
        
        contentPanel.setLayout(new MigLayout(LayoutConstants.formLayout(), LayoutConstants.columnGap(8)));
        
        JTextField name = new JTextField();
        
        // The label spans two columns and the field takes the rest of the row.
        contentPanel.add(UI.createFormLabel(Resources.getString(RESOURCE_BUTTONLABEL_NAME)), UI.labelConstraints().span(2));
        contentPanel.add(name, new CC().span().growX());
        
        // The field is filled from the property before binding, so it opens showing the default
        // name.
        name.setText(owner.nameProperty.get()); 
        Bindings2.bindText(name, owner.nameProperty);
        
        // Every document change runs validation again, so the warning and OK state follow the
        // typed text.
        name.getDocument().addDocumentListener(new NewFolderNameListener(this, this));
        
        // Enter acts as OK only when the current name passed validation.
        name.addActionListener((e) -> { if(valid) okPressed(); });
        
        try {
            // Validation runs once at layout time so the default name is checked before the user
            // types; an IOException is rethrown as an unchecked MediaException.
            validateInput();
        } catch (IOException e1) { throw new MediaException(e1); }
                        
    }

    @Override
    protected void okPressed() {
        // The action runs before the dialog closes, so errors from perform are shown with this
        // dialog as their owner.
        owner.perform(this);
        super.okPressed();
    }
    
    /**
     * The first failing check wins, in this order: empty name, unchanged name, name taken, invalid
     * name; OK is enabled only when all pass.
     */
    final void validateInput() throws IOException {
        
        String name = owner.nameProperty.getValue();
        // The sanitized name is compared with the source folder's name, so keeping the current
        // name, e.g. an unchanged rename, is rejected.
        String defaultName = owner.nameBinding.getValue();
        Folder sourceFolder = target.getLocation();
        
        clearMessage();
        valid = true;
        
        if(Strings.isNullOrEmpty(name)) {
            valid = false;
            showWarning(Resources.getString(RESOURCE_WARNING_NAMENULL));
        } else if(defaultName.equals(sourceFolder.getName())) {
            valid = false;
            showWarning(Resources.getString(RESOURCE_WARNING_SAMENAME));
        } else if(owner.isNameTaken()) {
            valid = false;
            showWarning(Resources.getString(RESOURCE_WARNING_FOLDEREXISTS));
        } else if (!(AppDirectories.isValidName(name))) {
            valid = false;
            String text;
            // Reserved names are matched ignoring case and only on Windows; otherwise the warning
            // lists the invalid characters.
            if(Platform.isWindows() && AppDirectories.RESERVED_NAMES.stream().anyMatch(reserved -> reserved.equalsIgnoreCase(name))) {
                text = Resources.getString(RESOURCE_WARNING_RESERVEDNAME);
            } else {
                Set<Character> invalidCharacters = AppDirectories.invalidCharacters();
                // The text receives the count and the characters joined by spaces, e.g. 2 and "/
                // :" for two invalid characters.
                text = Resources.formatText(RESOURCE_WARNING_INVALIDCHARS, invalidCharacters.size(), 
                        invalidCharacters
                            .stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(" ")));
            }
            showWarning(text);
        }
        setOkEnabled(valid);
        
    }

    private static final String RESOURCE_BUTTONLABEL_NAME = "FolderNamingDialog.Labels.Name";
    private static final String RESOURCE_WARNING_NAMENULL = "FolderNamingDialog.Warnings.FolderNameRequired";
    private static final String RESOURCE_WARNING_INVALIDCHARS = "FolderNamingDialog.Warnings.FolderNameInvalid";
    private static final String RESOURCE_WARNING_RESERVEDNAME = "FolderNamingDialog.Warnings.FolderNameReserved";
    private static final String RESOURCE_WARNING_FOLDEREXISTS = "FolderNamingDialog.Warnings.AlreadyExists";
    private static final String RESOURCE_WARNING_SAMENAME = "FolderNamingDialog.Warnings.InputNewFolderName";

}
