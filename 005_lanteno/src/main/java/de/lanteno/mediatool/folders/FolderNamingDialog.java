/*
 * Modal dialog in which the user types a folder name for a FolderAction. The text field is bound
 * to the action's nameProperty, and every edit runs validateInput through FolderNameListener. Each
 * run shows at most one warning and enables OK only for an acceptable name. Pressing Enter and
 * clicking OK both end in onOk, which runs the action's performAction before the dialog closes.
 * The ViewNode supplies the folder whose current name a new entry must differ from.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.content.Folder;

import de.lanteno.fs.IORuntimeException;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.ViewNode;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.system.FileNames;
import de.lanteno.process.Platform;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.Property;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class FolderNamingDialog extends StandardDialog<Void> {
    final ViewNode folder;
    final FolderAction action;

    /**
     * Result of the latest validateInput run; it also gates the Enter key.
     */
    private boolean valid;

    FolderNamingDialog(
            FolderAction actionContext,
            Window owner,
            String title,
            Dialog.ModalityType modalityType,
            DialogOption[] options,
            ViewNode folder) {

        super(owner, title, modalityType, options);

        this.folder = folder;
        this.action = actionContext;
    }

    @Override
    protected void buildContent(final Container container) {
        container.setLayout(new MigLayout(Layouts.defaultLayout(), Layouts.columns(8)));

        final JTextField inputTextField = new JTextField();

        container.add(UI.createLabel(Resources.getText("FolderNamingDialog.Labels.Name")),
                UI.labelConstraints().span(2));
        container.add(inputTextField,
                new CC().span().growX());

        // The initial text is set before the binding and the listener are attached, so filling the
        // field does not trigger validation.
        inputTextField.setText(action.nameProperty.get());

        // The raw cast makes the String property fit the bind signature.
        SwingBindings.bind(inputTextField, (Property) action.nameProperty);

        // The dialog serves both as the dialog to revalidate and as the parent window for error
        // dialogs.
        DocumentListener documentListener = new FolderNameListener(this, this);
        inputTextField.getDocument().addDocumentListener(documentListener);

        inputTextField.addActionListener(e -> {
            // Enter is ignored while the name is invalid, matching the disabled OK button.
            if (valid) {
                onOk();
            }
        });

        try {
            // Runs once up front so the OK state and warnings match the default name; buildContent
            // cannot throw IOException, so it is wrapped.
            validateInput();
        }
        catch (IOException e) {
            throw new IORuntimeException(e);
        }
    }

    @Override
    protected void onOk() {
        // performAction runs before the dialog closes and shows its own errors with this dialog as
        // parent.
        action.performAction(this);
        super.onOk();
    }

    final void validateInput() throws IOException {
        String enteredName = action.nameProperty.getValue();
        String normalizedName = action.nameBinding.getValue();
        Folder folder = this.folder.getNode();
        // Old warnings are cleared so that only the result of this run is shown.
        clearWarnings();

        valid = true;

        // The checks run in order and the first failure wins: empty, unchanged, already existing,
        // invalid. Putting the empty check first keeps nameExists from being called with an empty
        // name, which would throw. The unchanged check compares against the ViewNode's folder, so
        // in NewFolderAction typing the selected folder's own name, such as "Photos" inside
        // "Photos", gets the InputNewFolderName warning.
        if (Strings.isNullOrEmpty(enteredName)) {
            valid = false;
            showWarning(Resources.getText("FolderNamingDialog.Warnings.FolderNameRequired"));
        }
        else if (normalizedName.equals(folder.getName())) {
            valid = false;
            showWarning(Resources.getText("FolderNamingDialog.Warnings.InputNewFolderName"));
        }
        else if (action.nameExists()) {
            valid = false;
            showWarning(Resources.getText("FolderNamingDialog.Warnings.AlreadyExists"));
        }
        else if (!FileNames.isValidName(enteredName)) {
            // The raw entered name is checked, not the sanitized one.
            valid = false;

            String message = null;

            // On Windows, a reserved name matched without regard to case gets its own message.
            // Otherwise the message lists the illegal characters and their count: a set holding
            // ':' and '*' gives 2 and ": *".
            if (Platform.isWindows() && FileNames.RESERVED_NAMES.stream().anyMatch(s -> s.equalsIgnoreCase(enteredName))) {
                message = Resources.getText("FolderNamingDialog.Warnings.FolderNameReserved");
            }
            else {
                Set<Character> illegalCharacters = FileNames.getIllegalCharacters();
                message = Resources.formatText(
                        "FolderNamingDialog.Warnings.FolderNameInvalid",
                        illegalCharacters.size(),
                        illegalCharacters.stream().map(String::valueOf).collect(Collectors.joining(" ")));
            }

            showWarning(message);
        }

        // OK is enabled exactly when every check passed.
        setOkEnabled(valid);
    }
}
