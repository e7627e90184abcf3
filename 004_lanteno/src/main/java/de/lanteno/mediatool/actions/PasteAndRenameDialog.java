package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.rename.FileNamingForm;
import de.lanteno.mediatool.filenaming.FileNamingOptions;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialogs.DialogPanel;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that shows the file naming form for the pasted items. Its result is the same
 * FileNamingOptions instance that was handed in.
 */
class PasteAndRenameDialog extends ButtonDialog
{
    private FileNamingForm form;
    final DialogPanel contentPanel;
    final List items;
    final FileNamingOptions settings;
    final PasteAndRenameAction owner;

    PasteAndRenameDialog(
            PasteAndRenameAction owner, Window parent, String title, Dialog.ModalityType modalityType, DialogPanel contentPanel, List items, FileNamingOptions settings)
    {
        // assigned before the super call, the dialog constructor already runs dialogInit()
        this.owner = owner;
        this.contentPanel = contentPanel;
        this.items = items;
        this.settings = settings;
        super(parent, title, modalityType);
    }

    @Override
    protected void dialogInit()
    {
        super.dialogInit();
        setContentPanel(contentPanel);
        // The form must be built here, because layoutContent adds it to the container.
        form = owner.dialogFactory
                .newBuilder()
                .items(items)
                .options(settings)
                .panel(contentPanel)
                .onSubmit(this::submit)
                .build();
    }

    @Override
    protected void layoutContent(Container container)
    {
        // The form spans the 12 column layout.
        container.setLayout(new MigLayout(LayoutConstants.layoutConstraints(), LayoutConstants.columnConstraints(12)));
        container.add(form);
    }

    protected FileNamingOptions getSettings()
    {
        return settings;
    }

    @Override
    protected Object getResultValue()
    {
        return getSettings();
    }
}
