/*
 * Shows a modal dialog where the user picks the video format, the frame rate and whether to export
 * an ALE for subclips, with each control bound to the state held by the injected AleDialogModel.
 * The constructor routes the model's warning text into the dialog's message area and covers the
 * content with a loading overlay until the model reports ready. On OK the model saves its settings
 * before the base dialog finishes, and the dialog's result is the model's current ExportSettings
 * rather than anything read back from the controls.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.ale.VideoFormat;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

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
public class ExportAleDialog extends ButtonDialog<ExportSettings> {

    private final AleDialogModel model;

    @Inject
    public ExportAleDialog(Window parent, SwingApplication actionRegistry, AleDialogModel model) {
        super(parent,
                Resources.getText("ExportALEDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE);
        this.model = model;
        setOkText(Resources.getText("ExportALEDialog.Buttons.Export"));
        // Each change to the model's warning replaces the short message next to the buttons, so
        // the warning always reflects the current state of the form.
        model.getWarning().addListener((obs, old, newBM) -> setMessage(newBM));
        LoadingOverlay glassPane = new LoadingOverlay();
        setGlassPane(glassPane);
        // The overlay is visible exactly while the model's ready flag is false, which keeps the
        // form from being used before the model has loaded.
        Bindings2.componentVisibleBinding(glassPane, model.getReady().not());
    }

    @Override
    protected void buildContent(Container contentPane) {

        final JComboBox videoFormat = new JComboBox<>(VideoFormat.values());
        Bindings2.comboSelectionBinding(videoFormat, model.getState().getFormat());
        // A null selection renders as an empty label and CUSTOM gets localized text; every other
        // format shows its toString.
        ComboBoxSupport.setLabelFunction(videoFormat, input -> {
            if (input == null) {
                return "";
            } else if (VideoFormat.CUSTOM.equals(input)) {
                return Resources.getText("ExportALEDialog.VideoFormat.CUSTOM");
            }
            return input.toString();
        });

        // The presets are wrapped in a SelectableListModel so the combo's selection can be bound
        // to the model's frame-rate property.
        final JComboBox frameRateField = new JComboBox<>(new SelectableListModel<>(FrameRatePreset.getPresets()));
        Bindings2.comboSelectionBinding(frameRateField, model.getState().getFrameRate());
        ComboBoxSupport.setLabelFunction(frameRateField, input -> {
            if (input == null) {
                return "";
            } else if (FrameRatePreset.CUSTOM.equals(input)) {
                return Resources.getText("ExportALEDialog.FrameRateOption.CUSTOM");
            }
            return input.toString();
        });
        // The predicate ignores the index and marks only the CUSTOM preset, so the separator is
        // tied to that entry wherever it sits in the preset list.
        ComboBoxSupport.setSeparatorPredicate(frameRateField, new BiPredicate<FrameRatePreset, Integer>() {

            @Override
            public boolean test(FrameRatePreset object, Integer i) {
                return object.equals(FrameRatePreset.CUSTOM);
            }
        });

        JCheckBox subClips = new JCheckBox(Resources.getText("ExportALEDialog.Labels.ALEForSubclips"));
        Bindings2.toggleSelectedBinding(subClips, (Property) model.getState().getAleForSubclips());

        FormBuilder.create()
                .layout(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container(contentPane)
                .withBorder(true)
                .resources(Resources.getFactory())
                .addRow("ExportALEDialog.Labels.VideoFormat", videoFormat)
                .addRow("ExportALEDialog.Labels.FrameRate", frameRateField)
                .addCheckBoxes(subClips)
                .build();
    }

    @Override
    protected void onOk() {
        // Settings are saved first so they are stored before the base class closes the dialog.
        model.saveSettings();
        super.onOk();
    }

    protected ExportSettings getExportSettings() {
        return model.currentSettings();
    }

    /**
     * The result goes through getExportSettings, so a subclass that overrides that method also
     * changes what the dialog returns.
     */
    @Override
    protected ExportSettings resultValue() {
        return getExportSettings();
    }
}
