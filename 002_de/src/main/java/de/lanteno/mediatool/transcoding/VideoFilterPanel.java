package de.lanteno.mediatool.transcoding;

import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Strings;

import de.lanteno.media.components.options.DenoiseSettings;
import de.lanteno.media.components.options.NoiseSettings;
import de.lanteno.media.components.options.OverlayPosition;
import de.lanteno.media.components.options.OverlaySettings;
import de.lanteno.media.components.options.SharpenSettings;
import de.lanteno.media.components.options.TranscoderType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.controls.DecimalSpinner;
import de.lanteno.swing.controls.DurationField;
import de.lanteno.swing.controls.IntegerSliderControl;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.Colors;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.file.FileUtils;

import java.awt.FileDialog;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

/**
 * Panel for the video filter section: denoise, unsharp, an optional overlay and noise. Each filter
 * lives on settingsDialog.owner.preset, and a null value there means the filter is off. So each
 * checkbox both enables its controls and writes or clears that preset value.
 */
class VideoFilterPanel extends JPanel {

    final VideoSettingsDialog settingsDialog;

    VideoFilterPanel(VideoSettingsDialog settingsDialog) {
        super();
        this.settingsDialog = settingsDialog;

        // Components below are placed by MigLayout constraint strings, so adding, removing or
        // reordering one shifts every later cell.
        this.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));

        // Shared constraint for row labels: right-aligned, on a new row, over the first two
        // columns. The sliders (span 2) and spinners fill the columns after it.
        CC firstColumnReference = UI.rightAlignConstraints().newline().span(2);


        // The denoise toggle is kept in settingsDialog.cropCheckBox.
        settingsDialog.cropCheckBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Denoise.Labels.Denoise"));
        add(settingsDialog.cropCheckBox, "span");

        // Checked exactly when the preset already holds denoise settings.
        settingsDialog.cropCheckBox.setSelected(settingsDialog.owner.preset.denoise().get() != null);

        settingsDialog.cropCheckBox
                .addItemListener(e -> {
                    // Checking stores a fresh default DenoiseSettings, so earlier denoise values
                    // are not kept. Unchecking stores null, which turns the filter off.
                    settingsDialog.owner.preset
                            .denoise()
                            .set(settingsDialog.cropCheckBox.isSelected() ? new DenoiseSettings() : null);

                    settingsDialog.owner.refreshUi(settingsDialog.cropCheckBox);

                });

        // unsharp

        settingsDialog.bitRateUnitLabel = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp"));
        // The unsharp toggle is kept in settingsDialog.bitRateUnitLabel.
        add(settingsDialog.bitRateUnitLabel, "newline, span");

        settingsDialog.bitRateUnitLabel.setSelected(settingsDialog.owner.preset.unsharp().get() != null);

        JLabel luma = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Luma"));
        luma.setForeground(Colors.SECONDARY_FOREGROUND);
        add(luma, "newline, skip 2, span 3");

        JLabel chroma = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Chroma"));
        chroma.setForeground(Colors.SECONDARY_FOREGROUND);
        add(chroma, "span 3");


        SharpenSettings s = settingsDialog.owner.preset.unsharp().get();
        // Without stored settings the controls show the defaults of a new SharpenSettings. Nothing
        // reaches the preset until updateUnsharp runs.
        final SharpenSettings settings = s != null ? s : new SharpenSettings();

        JLabel radiusLabel = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Radius"));
        add(radiusLabel, firstColumnReference);

        // Luma radius, kept in qualityScaleSpinner. updateUnsharp writes this single value as both
        // luma size arguments.
        IntegerSliderControl lumaRadiusControl = new IntegerSliderControl(
                3, 13, 3);

        JSlider slider = lumaRadiusControl.getSlider();
        add(slider, "span 2, pad 0 3 0 0, growx");
        settingsDialog.qualityScaleSpinner = lumaRadiusControl.getSpinner();
        add(settingsDialog.qualityScaleSpinner, "growx");

        // Chroma radius, kept in heightField. It is written as both the chroma X and Y size.
        IntegerSliderControl
                chromaRadiusControl = new IntegerSliderControl(
                3, 13, 3);

        JSlider chromaRadiusSlider = chromaRadiusControl.getSlider();
        add(chromaRadiusSlider, "span 2, pad 0 3 0 0, growx");
        settingsDialog.heightField = chromaRadiusControl.getSpinner();
        add(settingsDialog.heightField, "growx");

        JLabel strengthLabel = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Strength"));
        add(strengthLabel, firstColumnReference);

        // Luma strength, kept in scaleSpinner. Whatever these controls start with is overwritten
        // by applyUnsharpSettings(settings) further down.
        DurationField lumaStrengthControl = new DurationField(
                -2, 5, 1f, 0.1f, 1);

        settingsDialog.scaleSpinner = lumaStrengthControl.getSpinner();
        JSlider sl = lumaStrengthControl.getSlider();
        add(sl, "span 2, pad 0 3 0 0, growx");
        add(settingsDialog.scaleSpinner, "growx");


        // Chroma strength, kept in rotationSpinner.
        DurationField chromaStrengthControl = new DurationField(
                -2, 5, 0f, 0.1f, 1);

        settingsDialog.rotationSpinner = chromaStrengthControl.getSpinner();
        JSlider rotationSlider = chromaStrengthControl.getSlider();
        add(rotationSlider, "span 2, pad 0 3 0 0, growx");
        add(settingsDialog.rotationSpinner, "growx");

        JButton loadButton = new JButton(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Buttons.LoadPreset"));

        loadButton.addActionListener(e -> {
            SharpenPreset value = (SharpenPreset)
                    new UnsharpPresetDialog(this, settingsDialog.owner,
                            getString("SelectUnsharpPresetDialog.Title"), DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON)
                            .showAndGetValue();

            // A null result leaves the controls untouched. Only the controls are set here; the
            // preset itself is written by updateUnsharp.
            if (value != null) {
                applyUnsharpSettings(value.getSettings());
            }
        });

        add(loadButton, "newline, skip 2, span");

        // Runs before the listeners are attached below, so filling the controls does not call
        // updateUnsharp.
        applyUnsharpSettings(settings);

        // Everything toggled by the unsharp checkbox. The checkbox itself is left out so it stays
        // usable.
        JComponent[] components = {
                luma,
                slider,
                settingsDialog.qualityScaleSpinner,
                sl,
                settingsDialog.scaleSpinner,
                chroma,
                radiusLabel,
                strengthLabel,
                chromaRadiusSlider,
                settingsDialog.heightField,
                rotationSlider,
                settingsDialog.rotationSpinner,
                loadButton
        };

        SourceFocusCommit fl = new SourceFocusCommit(this);

        PropertyChangeListener pl = evt -> updateUnsharp();

        // Every "value" change on any of the four spinners rebuilds the whole SharpenSettings
        // through updateUnsharp.
        settingsDialog.qualityScaleSpinner.addFocusListener(fl);
        settingsDialog.qualityScaleSpinner
                .addPropertyChangeListener("value", pl);
        settingsDialog.scaleSpinner.addFocusListener(fl);
        settingsDialog.scaleSpinner.addPropertyChangeListener("value", pl);
        settingsDialog.heightField.addFocusListener(fl);
        settingsDialog.heightField.addPropertyChangeListener("value", pl);
        settingsDialog.rotationSpinner.addFocusListener(fl);
        settingsDialog.rotationSpinner
                .addPropertyChangeListener("value", pl);

        // The initial enabled state follows the checkbox. The listener below keeps it in sync and
        // stores null when the box is cleared.
        SwingHelper.setComponentsEnabled(settingsDialog.bitRateUnitLabel.isSelected(), components);

        settingsDialog.bitRateUnitLabel.addItemListener(e -> {
            SwingHelper.setComponentsEnabled(settingsDialog.bitRateUnitLabel.isSelected(), components);
            updateUnsharp();
        });

        // overlay, only offered for the FFMBC transcoder

        if (settingsDialog.owner.settings.hasFeature(7005L)) {
            if (settingsDialog.owner.preset.transcoder().get() == TranscoderType.FFMBC_CL) {
                settingsDialog.overlayCheckBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay"));
                add(settingsDialog.overlayCheckBox);

                OverlaySettings overlaySettings = settingsDialog.owner.preset.overlay().get();
                settingsDialog.overlayCheckBox.setSelected(overlaySettings != null);

                JLabel imageLabel = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Image"));
                add(imageLabel);
                settingsDialog.overlayFileField = new JXTextField();
                settingsDialog.overlayFileField.getDocument().addDocumentListener(new DelayedAction(this, 300));

                add(settingsDialog.overlayFileField, "spanx 2, growx");

                settingsDialog.browseButton = new JButton(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Buttons.SelectFile"));
                settingsDialog.browseButton.addActionListener(e -> {
                    FileDialog dialog = FileDialogFactory.createFileDialog(settingsDialog, getString("TranscodingDialog.VideoSettings.Filters.SelectFile.FileDialog.Title"), FileDialog.LOAD);
                    dialog.setVisible(true);

                    // FileDialog blocks until closed, and getFile() is null when the user cancels.
                    String file = dialog.getFile();
                    if (file != null) {
                        File f = new File(dialog.getDirectory(), file);
                        settingsDialog.overlayFileField.setText(f.getAbsolutePath());
                        // Called directly, so a browsed file is applied at once rather than
                        // through the text field's DelayedAction.
                        updateOverlay();
                    }
                });
                add(settingsDialog.browseButton, "wrap");

                JLabel positionLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Position"));
                add(positionLabel, "skip 2");

                // The limit is the source width minus 2, clamped at 0. For example, width 1920
                // gives 1918, and width 1 or 0 gives 0.
                settingsDialog.overlayXSpinner = new IntTextField(4, 0, 0, Math.max(0, settingsDialog.owner.sourceInfo.getWidth() - 2), false);

                add(settingsDialog.overlayXSpinner, "split 2");

                settingsDialog.overlayYSpinner = new IntTextField(4, 0, 0, Math.max(0, settingsDialog.owner.sourceInfo.getHeight() - 2), false);
                add(settingsDialog.overlayYSpinner, "wrap");

                JLabel originLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Origin"));
                add(originLabel, "skip 2");

                settingsDialog.overlayOptionBox = new JComboBox<>(OverlayPosition.values());

                settingsDialog.overlayOptionBox
                        .setRenderer(ListRenderers.create(value -> getString("Overlay.OriginPreset." + value)));

                // An existing overlay restores its path, offsets and origin. Otherwise the offsets
                // are 0 and the combo keeps its first entry. This runs before the spinner and
                // combo listeners below are added.
                if (overlaySettings != null) {
                    settingsDialog.overlayFileField.setText(
                            FileUtils.fromContent(overlaySettings.getContent()).getAbsolutePath());
                    settingsDialog.overlayXSpinner.setIntegerValue(overlaySettings.getX());
                    settingsDialog.overlayYSpinner.setIntegerValue(overlaySettings.getY());
                    settingsDialog.overlayOptionBox.setSelectedItem(overlaySettings.getPosition());
                } else {
                    settingsDialog.overlayXSpinner.setIntegerValue(0);
                    settingsDialog.overlayYSpinner.setIntegerValue(0);
                }
                PropertyChangeListener pch = evt -> updateOverlay();

                settingsDialog.overlayXSpinner.addPropertyChangeListener("value", pch);
                settingsDialog.overlayYSpinner.addPropertyChangeListener("value", pch);
                settingsDialog.overlayOptionBox.addItemListener(e -> updateOverlay());
                add(settingsDialog.overlayOptionBox, "wrap");

                JComponent[] overlayComponents = {
                        imageLabel,
                        settingsDialog.overlayFileField,
                        settingsDialog.browseButton,
                        positionLabel,
                        settingsDialog.overlayXSpinner,
                        settingsDialog.overlayYSpinner,
                        originLabel,
                        settingsDialog.overlayOptionBox,};

                ChannelFocusCommit chfl = new ChannelFocusCommit(this);
                settingsDialog.overlayXSpinner.addFocusListener(chfl);
                settingsDialog.overlayYSpinner.addFocusListener(chfl);


                // Same pattern as unsharp: the enabled state follows the checkbox, and toggling it
                // rewrites or clears the overlay.
                SwingHelper.setComponentsEnabled(settingsDialog.overlayCheckBox.isSelected(),
                        overlayComponents);
                settingsDialog.overlayCheckBox.addItemListener(e -> {
                    SwingHelper.setComponentsEnabled(settingsDialog.overlayCheckBox.isSelected(),
                            overlayComponents);
                    updateOverlay();
                });
            }
        }

        // noise

        settingsDialog.keepAspectCheckBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise"));
        add(settingsDialog.keepAspectCheckBox, "newline, span");

        NoiseSettings ns = settingsDialog.owner.preset.noise().get();
        settingsDialog.keepAspectCheckBox.setSelected(ns != null);

        // Without stored noise settings the controls start from GrainType.YUV_GRAIN.
        final NoiseSettings ns2 = ns != null ? ns : GrainType.YUV_GRAIN
                .getSettings();

        JLabel lumaNoise = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Luma"));
        lumaNoise.setForeground(Colors.SECONDARY_FOREGROUND);
        add(lumaNoise, "newline, skip 2, span 3");

        JLabel chromaNoise = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Chroma"));
        chromaNoise.setForeground(Colors.SECONDARY_FOREGROUND);
        add(chromaNoise, "span 3");


        JLabel strengthLabel2 = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Strength"));
        add(strengthLabel2, firstColumnReference);

        // startField (luma) and endField (chroma) are read directly by updateNoise.
        settingsDialog.startField = new DurationField(0.0f, 1f, ns2.getLumaStrength(), 0.01f, 2);
        JSlider lumaStrengthSlider = settingsDialog.startField.getSlider();
        add(lumaStrengthSlider, "span 2, pad 0 3 0 0, growx");
        DecimalSpinner lumaStrengthSpinner = settingsDialog.startField.getSpinner();
        add(lumaStrengthSpinner, "growx");

        settingsDialog.endField = new DurationField(0f, 1f, ns2.getChromaStrength(), 0.01f, 2);
        JSlider chromaStrengthSlider = settingsDialog.endField.getSlider();
        add(chromaStrengthSlider, "span 2, pad 0 3 0 0, growx");
        DecimalSpinner chromaStrengthSpinner = settingsDialog.endField.getSpinner();
        add(chromaStrengthSpinner, "growx");


        JComponent[] noiseComponents = {
                lumaNoise,
                chromaNoise,
                strengthLabel2,
                lumaStrengthSpinner,
                lumaStrengthSlider,
                chromaStrengthSpinner,
                chromaStrengthSlider,
        };


        TrackFocusRefresh fl2 = new TrackFocusRefresh(this);

        PropertyChangeListener pl2 = evt -> updateNoise();

        chromaStrengthSpinner.addFocusListener(fl2);
        lumaStrengthSpinner.addFocusListener(fl2);
        // These listeners are registered without a property name, so any bound property change on
        // the spinners runs updateNoise, not only "value".
        chromaStrengthSpinner.addPropertyChangeListener(pl2);
        lumaStrengthSpinner.addPropertyChangeListener(pl2);


        SwingHelper.setComponentsEnabled(settingsDialog.keepAspectCheckBox.isSelected(), noiseComponents);
        settingsDialog.keepAspectCheckBox.addItemListener(e -> {
            SwingHelper.setComponentsEnabled(settingsDialog.keepAspectCheckBox.isSelected(), noiseComponents);
            updateNoise();
        });
    }


    /**
     * Stores an overlay only when the box is checked and the path is non-empty. An empty path or
     * an unchecked box stores null.
     */
    final void updateOverlay() {
        String text = settingsDialog.overlayFileField.getText();
        if (settingsDialog.overlayCheckBox.isSelected() && !Strings.isNullOrEmpty(text)) {
            try {
                settingsDialog.owner.preset.overlay().set(
                        new OverlaySettings(settingsDialog.owner.mediaService.resolve(new File(text)),
                                (OverlayPosition) settingsDialog.overlayOptionBox
                                        .getSelectedItem(), settingsDialog.overlayXSpinner.getIntegerValue(),
                                settingsDialog.overlayYSpinner.getIntegerValue()));
            } catch (IOException e) {
                // If resolving the file fails, only this error dialog is shown, and the preset
                // keeps whatever overlay it held before.
                JOptionPane.showMessageDialog(
                        this,
                        Resources
                                .getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors."),
                        Resources
                                .getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            settingsDialog.owner.preset.overlay().set(null);
        }

    }

    /**
     * Rebuilds NoiseSettings from the two strength fields, or stores null when the noise box is
     * unchecked.
     */
    final void updateNoise() {

        // endField's value fills both the second and third argument, and the last three are always
        // 0. So only two independent strengths reach the preset.
        NoiseSettings val = settingsDialog.keepAspectCheckBox.isSelected()
                ? new NoiseSettings(
                settingsDialog.startField.getValue(),
                settingsDialog.endField.getValue(),
                settingsDialog.endField.getValue(), 0, 0, 0) : null;
        settingsDialog.owner.preset.noise().set(val);

        settingsDialog.owner.refreshUi(settingsDialog.keepAspectCheckBox);

        settingsDialog.owner.log.debug("set noise settings to {}", val);
    }

    /**
     * Sets the unsharp controls only. The preset is written later by updateUnsharp.
     */
    private void applyUnsharpSettings(SharpenSettings settings) {
        settingsDialog.scaleSpinner.setFloatValue(settings.getLumaAmount());
        settingsDialog.qualityScaleSpinner
                .setIntegerValue((settings.getLumaSize() + settings.getLumaSize()) / 2);
        settingsDialog.rotationSpinner.setFloatValue(settings.getChromaAmount());

        // One chroma radius control covers both axes, so X and Y are averaged with integer
        // division. For example, 5 and 8 give 6.
        settingsDialog.heightField
                .setIntegerValue((settings.getChromaSizeX() + settings.getChromaSizeY()) / 2);

    }

    /**
     * Each plane has one radius control written to both size arguments. A loaded chroma size of
     * 5x8 therefore shows as 6 and is saved as 6x6. Stores null when the unsharp box is unchecked.
     */
    final void updateUnsharp() {
        SharpenSettings val = settingsDialog.bitRateUnitLabel.isSelected()
                ? new SharpenSettings(
                settingsDialog.qualityScaleSpinner.getIntegerValue(),
                settingsDialog.qualityScaleSpinner.getIntegerValue(),
                settingsDialog.scaleSpinner.getFloatValue(),
                settingsDialog.heightField.getIntegerValue(),
                settingsDialog.heightField.getIntegerValue(),
                settingsDialog.rotationSpinner.getFloatValue()) : null;
        settingsDialog.owner.preset.unsharp().set(val);

        settingsDialog.owner.refreshUi(settingsDialog.bitRateUnitLabel);

        settingsDialog.owner.log.debug("set unsharp settings to {}", val);
    }

}
