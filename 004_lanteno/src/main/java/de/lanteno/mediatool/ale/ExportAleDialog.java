package de.lanteno.mediatool.ale;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.GlassPane;
import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.metadata.export.ale.AleExportSettings;
import de.lanteno.media.components.ale.VideoFormat;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.BiPredicate;

import javafx.beans.property.Property;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Dialog to export an ALE file.
 */
public class ExportAleDialog extends ButtonDialog {

    /**
     * The model supplies the dialog's warning text, its ready state and the settings it returns.
     */
    private final AleDialogModel model;

    @Inject
    public ExportAleDialog(Window parent, SwingApplication actionRegistry, AleDialogModel model) {
        super(parent,
                Resources.getString("ExportALEDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE);
        this.model = model;
        setOkButtonText(Resources.getString("ExportALEDialog.Buttons.Export"));
        // The dialog's message area follows the model's warning, so every change to it replaces
        // the shown text.
        model.getWarning().addListener((obs, old, newBM) -> setMessage(newBM));
        GlassPane glassPane = new GlassPane();
        setGlassPane(glassPane);
        // While the model is not ready, the glass pane stays visible over the dialog; it hides
        // again once ready turns true.
        Bindings2.bindVisible(glassPane, model.getReady().not());
    }

    @Override
    protected void buildContent(Container contentPane) {

        final JComboBox videoFormat = new JComboBox<>(VideoFormat.values());
        Bindings2.bindSelection(videoFormat, model.getState().videoFormatProperty());
        ComboBoxSupport.setLabels(videoFormat, input -> {
            // An empty selection shows as a blank entry instead of calling toString on null.
            if (input == null) {
                return "";
            } else if (VideoFormat.CUSTOM.equals(input)) {
                return Resources.getString("ExportALEDialog.VideoFormat.CUSTOM");
            }
            return input.toString();
        });

        final JComboBox frameRateField = new JComboBox<>(new SelectableListModel<>(FrameRatePreset.getPresets()));
        Bindings2.bindSelection(frameRateField, model.getState().frameRateProperty());
        ComboBoxSupport.setLabels(frameRateField, input -> {
            if (input == null) {
                return "";
            } else if (FrameRatePreset.CUSTOM.equals(input)) {
                return Resources.getString("ExportALEDialog.FrameRateOption.CUSTOM");
            }
            return input.toString();
        });
        // The predicate ignores the index and holds only for the CUSTOM preset.
        ComboBoxSupport.setItemPredicate(frameRateField, new BiPredicate<FrameRatePreset, Integer>() {

            @Override
            public boolean test(FrameRatePreset object, Integer i) {
                return object.equals(FrameRatePreset.CUSTOM);
            }
        });

        JCheckBox subClips = new JCheckBox(Resources.getString("ExportALEDialog.Labels.ALEForSubclips"));
        Bindings2.bindSelected(subClips, (Property) model.getState().subclipsProperty());

        FormBuilder.create()
                .layout(FormLayout.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container(contentPane)
                .bordered(true)
                .resources(Resources.getBundle())
                .addRow("ExportALEDialog.Labels.VideoFormat", videoFormat)
                .addRow("ExportALEDialog.Labels.FrameRate", frameRateField)
                .addCheckBoxes(subClips)
                .build();
    }

    @Override
    protected void onOk() {
        // Settings are saved first, before the base class completes its OK handling.
        model.saveSettings();
        super.onOk();
    }

    protected AleExportSettings getExportSettings() {
        return model.currentSettings();
    }

    /**
     * The result is the model's current settings, read at the moment it is asked for.
     */
    @Override
    protected Object getResult() {
        return getExportSettings();
    }
}
