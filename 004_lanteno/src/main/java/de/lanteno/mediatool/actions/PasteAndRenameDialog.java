package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.rename.FileNamingForm;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogOptions;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that shows the file naming form for the pasted items. Its result is the same
 * RenameSettings instance that was handed in.
 */
class PasteAndRenameDialog extends ButtonDialog<RenameSettings>
{
    private FileNamingForm form;
    final DialogOptions contentPanel;
    final List items;
    final RenameSettings settings;
    final PasteAndRenameAction owner;

    PasteAndRenameDialog(
            PasteAndRenameAction owner, Window parent, String title, Dialog.ModalityType modalityType, DialogOptions contentPanel, List items, RenameSettings settings)
    {
        super(parent, title, modalityType);
        // the content is built when the dialog is first shown, after these are assigned
        this.owner = owner;
        this.contentPanel = contentPanel;
        this.items = items;
        this.settings = settings;
        setButtonStates(contentPanel);
    }

    @Override
    protected void buildContent(Container container)
    {
        // The form must be built here, because it is added to the container below.
        form = owner.dialogFactory
                .create()
                .setInputFiles(items)
                .setSettings(settings)
                .setOptions(contentPanel)
                .setFileSupplier(this::getResult)
                .create();
        // The form spans the 12 column layout.
        container.setLayout(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(12)));
        container.add(form);
    }

    protected RenameSettings getSettings()
    {
        return settings;
    }

    @Override
    protected RenameSettings resultValue()
    {
        return getSettings();
    }
}
