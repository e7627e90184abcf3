/*
 * Builds the batch rename dialog, which has OK and Cancel buttons, gives the OK button the start
 * label and takes its theme from the dialog data. When the content is laid out, it creates a file
 * naming form from the same data's input files, naming preset and theme.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;

import net.miginfocom.swing.MigLayout;

public class BatchRenameDialog extends BaseDialog<NamingPreset> {
    private final DialogData model; 
   
    @Inject
    private NamingPreviewModelFactory formFactory;
    
    @Inject
    public BatchRenameDialog(Window parent, DialogData model) {
        super(parent, 
                Resources.getString("RenameItems.RenameDialog.Title"),
                DialogOption.OK_BUTTON, 
                DialogOption.CANCEL_BUTTON);
        this.model = model;
        setName("batchRenameDialog");  //NOI18N
        setOkText(Resources.getString("BatchRenameDialog.Buttons.Start")); //NOI18N
        setTheme(model.getTheme());
    }

    @Override
    protected void layoutContent(Container content) {
        content.setLayout(new MigLayout(
                LayoutConstants.dialogLayout().fill()));
        // formFactory is injected into a field, so it is only set after the constructor has run;
        // the form is therefore created here rather than in the constructor.
        FileNamingForm form = formFactory
                .createPreviewModel()
                .setInputFiles(model.getInputFiles())
                .setNamingPreset(model.getNamingPreset())   
                .setTheme(model.getTheme())
                .build();
        content.add(form);        
    }
}
