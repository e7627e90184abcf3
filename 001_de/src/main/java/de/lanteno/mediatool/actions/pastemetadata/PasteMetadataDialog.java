/*
 * Shows a modal OK/Cancel dialog in which the user picks the metadata fields to paste; all state
 * lives in the injected model, and the dialog only binds widgets to it. buildContent ties a
 * loading overlay to the model's busy flag, the dialog message to the warning text and a header
 * label to the status text. It then adds one checkbox per source field and a select-all box. The
 * dialog result is the model's field selection, fetched through the model so the current choices
 * are saved first.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PasteMetadataDialog extends ButtonDialog {

    /**
     * Owns every flag the checkboxes are bound to; the dialog keeps no selection state of its own.
     */
    private final PasteMetadataModel model;

    @Inject
    public PasteMetadataDialog(Window owner, SwingApplication app, PasteMetadataModel model) {
        super(owner, Resources.getText("PasteMetadataDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE);

        this.model = model;
        
    }

    @Override
    protected void buildContent(Container contentPane) {

        setGlassPane(new LoadingOverlay());
        // The overlay covers the dialog while the model checks durations in the background. Its
        // visibility is set once here because the listener below only reacts to later changes.
        getGlassPane().setVisible(model.busyProperty().get());

        model.busyProperty().addListener((observable, oldValue, newValue) -> getGlassPane().setVisible(newValue));

        // change warning message as required
        model.warningMessage().addListener((observable, oldValue, newValue) -> setMessage(newValue));
        // The current warning is applied directly for the same reason: the listener fires only on
        // changes.
        setMessage(model.warningMessage().get());

        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(6)));

        JPanel statusArea = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(6)));
        statusArea.setBackground(ThemeConstants.shiftLevel(ThemeConstants.DARK_GRAY, false));

        JLabel statusLabel = new JLabel();
        statusArea.add(statusLabel, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.ROW_HEIGHT / 2, 0, LayoutConstants.ROW_HEIGHT / 2));

        statusArea.setBorder(new EdgeShadowBorder(5, 1, true, true));
        contentPane.add(statusArea, "North");

        Bindings2.labelBinding(statusLabel, model.statusMessage());
        model.statusMessage().addListener((observable, oldValue, newValue) -> {
            // A new status text can change the label's size, so pack is queued on the event thread
            // to resize the dialog after the label is updated.
            SwingUtilities.invokeLater(this::pack);
        });

        JPanel selectionPanel = new JPanel();
        FormBuilder builder = FormBuilder.builder().style(LayoutStyle.MINI_2_COLUMN_LAYOUT_WITH_SHORT_LABELS).into(selectionPanel).withResources(Resources.getFactory());

        builder.title((String) null);

        // A checkbox exists for every field the source media type supports, but fields that no
        // target type supports are disabled; the model also keeps those unchecked.
        for(MetadataField field : model.getFields()) {
             JCheckBox checkBox = new JCheckBox(Resources.getText("PasteMetadataDialog.Field."+field.name()));
             Bindings2.toggleSelectedBinding(checkBox, model.getFieldProperty(field));
             checkBox.setEnabled(model.isFieldSupported(field));
             builder.addRow(checkBox);
        }
        
        builder.startRows();
        
        JCheckBox selectAllChkBox = new JCheckBox(Resources.getText("PasteMetadataDialog.SelectAll")); 
        // Toggling select-all makes the model set every target-supported field to the same value,
        // while disabled fields are left untouched.
        Bindings2.toggleSelectedBinding(selectAllChkBox,model.selectAllProperty());
        
        builder.addRow(selectAllChkBox);

        builder.finish();

        contentPane.add(selectionPanel, "span");
    }

    protected FieldSelection getFieldSelection()
    {
        return model.getFieldSelection();
    }
    


    @Override
    protected Object resultValue() {
        // Goes through the model, which writes the supported choices to the settings before
        // handing back the selection.
        return getFieldSelection();
    }
}
