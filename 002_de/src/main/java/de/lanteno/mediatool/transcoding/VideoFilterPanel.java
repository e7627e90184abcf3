/*
 * Builds the filter rows of the video settings dialog and keeps them in step with the presets on
 * settingsDialog.encoding. Each row loads its checkbox and control values from the stored preset
 * or from defaults before attaching its listeners, except the overlay file field, whose document
 * listener exists before its text is set. Afterwards a toggle or field change either writes the
 * preset directly (denoise) or calls updateUnsharp, updateNoise or updateOverlay, which rebuild
 * the whole settings object from the current controls, or store null when the box is cleared.
 * Every path except the overlay one then calls settingsDialog.refreshSettings with the row's
 * checkbox. The overlay row exists only when FILTER_OVERLAY is enabled and the engine is FFMBC_CL,
 * and its controls live in fields of settingsDialog.
 */
package de.lanteno.mediatool.transcoding;

import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Strings;

import de.lanteno.media.components.transcode.AtaDenoiseSettings;
import de.lanteno.media.components.transcode.EncoderEngine;
import de.lanteno.media.components.transcode.ExperimentalFeature;
import de.lanteno.media.components.transcode.OverlayPosition;
import de.lanteno.media.components.transcode.OverlaySettings;
import de.lanteno.media.components.transcode.OverlaySpec;
import de.lanteno.media.components.transcoding.NoiseSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.DebouncedDocumentListener;
import de.lanteno.swing.autocomplete.FloatSlider;
import de.lanteno.swing.autocomplete.FloatTextField;
import de.lanteno.swing.autocomplete.IntSlider;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.file.FileUtils;

import java.awt.FileDialog;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

/**
 * Panel for the video filter section: denoise, unsharp, an optional overlay and noise. Each filter
 * lives on settingsDialog.encoding, and a null value there means the filter is off. So each
 * checkbox both enables its controls and writes or clears that preset value.
 */
class VideoFilterPanel extends JPanel {

    /**
     * Holds the shared state: its encoding presets receive every filter value, and the overlay
     * controls are stored in its fields.
     */
    final VideoSettingsDialog settingsDialog;
    // the older dialog held these controls; the program's dialog keeps only the overlay ones
    JCheckBox cropCheckBox;
    JCheckBox bitRateUnitLabel;
    JCheckBox keepAspectCheckBox;
    IntTextField qualityScaleSpinner;
    IntTextField heightField;
    FloatTextField scaleSpinner;
    FloatTextField rotationSpinner;
    FloatSlider startField;
    FloatSlider endField;

    VideoFilterPanel(VideoSettingsDialog settingsDialog) {
        super();
        this.settingsDialog = settingsDialog;

        this.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));

        CC firstColumnReference = UI.rightAlignConstraints().newline().span(2);


        // The denoise toggle is kept in cropCheckBox.
        cropCheckBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Denoise.Labels.Denoise"));
        add(cropCheckBox, "span");

        // Selected before the item listener below is added, so loading the initial state does not
        // replace the stored denoise settings.
        cropCheckBox.setSelected(settingsDialog.encoding.ataDenoise().getValue() != null);

        cropCheckBox
                .addItemListener(e -> {
                    // Checking stores a new default AtaDenoiseSettings and unchecking stores null,
                    // so any earlier denoise values are dropped rather than kept for a later
                    // re-check.
                    settingsDialog.encoding
                            .ataDenoise()
                            .setValue(cropCheckBox.isSelected() ? new AtaDenoiseSettings() : null);

                    settingsDialog.refreshSettings(cropCheckBox);

                });

        // unsharp

        bitRateUnitLabel = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp"));
        // The unsharp toggle is kept in bitRateUnitLabel.
        add(bitRateUnitLabel, "newline, span");

        // Its item listener is attached only near the end of the unsharp block, after the fields
        // have been filled.
        bitRateUnitLabel.setSelected(settingsDialog.encoding.unsharp().getValue() != null);

        JLabel luma = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Luma"));
        luma.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        add(luma, "newline, skip 2, span 3");

        JLabel chroma = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Chroma"));
        chroma.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        add(chroma, "span 3");


        OverlaySpec s = settingsDialog.encoding.unsharp().getValue();
        // Without stored settings the controls show the defaults of a new OverlaySpec. Nothing
        // reaches the preset until updateUnsharp runs.
        final OverlaySpec settings = s != null ? s : new OverlaySpec();

        JLabel radiusLabel = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Radius"));
        add(radiusLabel, firstColumnReference);

        // The radius and strength controls are created with fixed arguments; once all four exist,
        // applyUnsharpSettings sets their fields to the stored or default values.
        IntSlider lumaRadiusControl = new IntSlider(
                3, 13, 3);

        JSlider slider = lumaRadiusControl.getSlider();
        add(slider, "span 2, pad 0 3 0 0, growx");
        // Used as the luma radius; applyUnsharpSettings fills it from getLumaMatrixX.
        qualityScaleSpinner = lumaRadiusControl.getField();
        add(qualityScaleSpinner, "growx");

        IntSlider
                chromaRadiusControl = new IntSlider(
                3, 13, 3);

        JSlider chromaRadiusSlider = chromaRadiusControl.getSlider();
        add(chromaRadiusSlider, "span 2, pad 0 3 0 0, growx");
        // Used as the chroma radius, filled from the mean of getChromaMatrixX and
        // getChromaMatrixY.
        heightField = chromaRadiusControl.getField();
        add(heightField, "growx");

        JLabel strengthLabel = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Labels.Unsharp.Strength"));
        add(strengthLabel, firstColumnReference);

        FloatSlider lumaStrengthControl = new FloatSlider(
                -2, 5, 1f, 0.1f, 1);

        // Filled from getLumaAmount.
        scaleSpinner = lumaStrengthControl.getField();
        JSlider sl = lumaStrengthControl.getSlider();
        add(sl, "span 2, pad 0 3 0 0, growx");
        add(scaleSpinner, "growx");


        FloatSlider chromaStrengthControl = new FloatSlider(
                -2, 5, 0f, 0.1f, 1);

        // Filled from getChromaAmount.
        rotationSpinner = chromaStrengthControl.getField();
        JSlider rotationSlider = chromaStrengthControl.getSlider();
        add(rotationSlider, "span 2, pad 0 3 0 0, growx");
        add(rotationSpinner, "growx");

        JButton loadButton = new JButton(getString("TranscodingDialog.VideoSettings.Filters.Unsharp.Buttons.LoadPreset"));

        loadButton.addActionListener(e -> {
            // the dialog only keeps its host; this panel is none
            FilterPreset2 value = (FilterPreset2)
                    new SharpeningPresetDialog(null, settingsDialog,
                            getString("SelectUnsharpPresetDialog.Title"), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON)
                            .showForResult();

            // A null result leaves the fields untouched. Otherwise the kernel's values are loaded
            // into the four fields, and the value listeners attached below pass any reported
            // change on to updateUnsharp.
            if (value != null) {
                applyUnsharpSettings(value.getKernel());
            }
        });

        add(loadButton, "newline, skip 2, span");

        // Runs before the value listeners are attached further down, so showing the stored or
        // default values does not call updateUnsharp; while the filter is off, the defaults stay
        // in the fields only.
        applyUnsharpSettings(settings);

        // Covers everything in the unsharp row except its own checkbox, which must stay enabled so
        // the row can be switched back on.
        JComponent[] components = {
                luma,
                slider,
                qualityScaleSpinner,
                sl,
                scaleSpinner,
                chroma,
                radiusLabel,
                strengthLabel,
                chromaRadiusSlider,
                heightField,
                rotationSlider,
                rotationSpinner,
                loadButton
        };

        SourceFocusCommit fl = new SourceFocusCommit(this);

        PropertyChangeListener pl = evt -> updateUnsharp();

        // Every "value" change on any of the four spinners rebuilds the whole OverlaySpec
        // through updateUnsharp.
        qualityScaleSpinner.addFocusListener(fl);
        qualityScaleSpinner
                .addPropertyChangeListener("value", pl);
        scaleSpinner.addFocusListener(fl);
        scaleSpinner.addPropertyChangeListener("value", pl);
        heightField.addFocusListener(fl);
        heightField.addPropertyChangeListener("value", pl);
        rotationSpinner.addFocusListener(fl);
        rotationSpinner
                .addPropertyChangeListener("value", pl);

        // The initial enabled state mirrors the checkbox, which was set from whether a stored
        // preset exists.
        SwingHelper.setComponentsEnabled(bitRateUnitLabel.isSelected(), components);

        // Toggling both flips the controls and calls updateUnsharp, which stores either a spec
        // built from the current fields or null.
        bitRateUnitLabel.addItemListener(e -> {
            SwingHelper.setComponentsEnabled(bitRateUnitLabel.isSelected(), components);
            updateUnsharp();
        });

        // overlay, only offered for the FFMBC transcoder

        if (settingsDialog.preferences.isEnabled(ExperimentalFeature.FILTER_OVERLAY)) {
            if (settingsDialog.encoding.encoderEngine().getValue() == EncoderEngine.FFMBC_CL) {
                // Stored on settingsDialog rather than on this panel, so the dialog shares these
                // overlay controls.
                settingsDialog.overlayOkBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay"));
                add(settingsDialog.overlayOkBox);

                OverlaySettings overlaySettings = settingsDialog.encoding.overlay().getValue();
                settingsDialog.overlayOkBox.setSelected(overlaySettings != null);

                JLabel imageLabel = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Image"));
                add(imageLabel);
                settingsDialog.overlayFileNameField = new JXTextField();
                // Typing does not call updateOverlay on each keystroke; it runs from onTimeout
                // after the debounce delay.
                settingsDialog.overlayFileNameField.getDocument().addDocumentListener(new DebouncedDocumentListener(300) {
                    @Override
                    protected void onTimeout() {
                        updateOverlay();
                    }
                });

                add(settingsDialog.overlayFileNameField, "spanx 2, growx");

                settingsDialog.overlayBrowseButton = new JButton(getString("TranscodingDialog.VideoSettings.Filters.Overlay.Buttons.SelectFile"));
                settingsDialog.overlayBrowseButton.addActionListener(e -> {
                    FileDialog dialog = FileDialogFactory.createFileDialog(settingsDialog, getString("TranscodingDialog.VideoSettings.Filters.SelectFile.FileDialog.Title"), FileDialog.LOAD);
                    dialog.setVisible(true);

                    // AWT FileDialog returns null from getFile when the user cancels, which leaves
                    // the current path untouched.
                    String file = dialog.getFile();
                    if (file != null) {
                        File f = new File(dialog.getDirectory(), file);
                        // setText also reaches the debounced listener, but updateOverlay is called
                        // right away so the chosen file is stored without waiting for the delay.
                        settingsDialog.overlayFileNameField.setText(f.getAbsolutePath());
                        updateOverlay();
                    }
                });
                add(settingsDialog.overlayBrowseButton, "wrap");

                JLabel positionLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Position"));
                add(positionLabel, "skip 2");

                // The bound derived from the source's minimum width is floored at 0, so a width of
                // 1 gives 0 instead of -1; the Y field below does the same with the height.
                settingsDialog.overlayOffsetXSpinner = new IntTextField(4, 0, 0, Math.max(0, settingsDialog.sourceInfo.getMinWidth() - 2), false);

                add(settingsDialog.overlayOffsetXSpinner, "split 2");

                settingsDialog.overlayOffsetYSpinner = new IntTextField(4, 0, 0, Math.max(0, settingsDialog.sourceInfo.getMinHeight() - 2), false);
                add(settingsDialog.overlayOffsetYSpinner, "wrap");

                JLabel originLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Origin"));
                add(originLabel, "skip 2");

                // A JComboBox built from an array starts with its first OverlayPosition selected,
                // and that stays the position when no overlay is stored.
                settingsDialog.overlayPositionCombo = new JComboBox<>(OverlayPosition.values());

                settingsDialog.overlayPositionCombo
                        .setRenderer(ListRenderers.create(value -> getString("Overlay.OriginPreset." + value)));

                // Stored offsets and position are loaded before their listeners are attached, so
                // loading them does not trigger updateOverlay through those listeners.
                if (overlaySettings != null) {
                    settingsDialog.overlayFileNameField.setText(
                            FileUtils.fromContent(overlaySettings.getContent()).getAbsolutePath());
                    settingsDialog.overlayOffsetXSpinner.setValue(overlaySettings.getX());
                    settingsDialog.overlayOffsetYSpinner.setValue(overlaySettings.getY());
                    settingsDialog.overlayPositionCombo.setSelectedItem(overlaySettings.getPosition());
                } else {
                    settingsDialog.overlayOffsetXSpinner.setValue(0);
                    settingsDialog.overlayOffsetYSpinner.setValue(0);
                }
                PropertyChangeListener pch = evt -> updateOverlay();

                settingsDialog.overlayOffsetXSpinner.addPropertyChangeListener("value", pch);
                settingsDialog.overlayOffsetYSpinner.addPropertyChangeListener("value", pch);
                settingsDialog.overlayPositionCombo.addItemListener(e -> updateOverlay());
                add(settingsDialog.overlayPositionCombo, "wrap");

                // The overlay checkbox is left out so it stays usable while the rest of the row is
                // disabled.
                JComponent[] overlayComponents = {
                        imageLabel,
                        settingsDialog.overlayFileNameField,
                        settingsDialog.overlayBrowseButton,
                        positionLabel,
                        settingsDialog.overlayOffsetXSpinner,
                        settingsDialog.overlayOffsetYSpinner,
                        originLabel,
                        settingsDialog.overlayPositionCombo,};

                ChannelFocusCommit chfl = new ChannelFocusCommit(this);
                settingsDialog.overlayOffsetXSpinner.addFocusListener(chfl);
                settingsDialog.overlayOffsetYSpinner.addFocusListener(chfl);


                SwingHelper.setComponentsEnabled(settingsDialog.overlayOkBox.isSelected(),
                        overlayComponents);
                // Toggling rewrites the overlay preset: updateOverlay stores null when the box is
                // cleared or the path is empty.
                settingsDialog.overlayOkBox.addItemListener(e -> {
                    SwingHelper.setComponentsEnabled(settingsDialog.overlayOkBox.isSelected(),
                            overlayComponents);
                    updateOverlay();
                });
            }
        }

        // noise

        keepAspectCheckBox = new JCheckBox(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise"));
        add(keepAspectCheckBox, "newline, span");

        NoiseSettings ns = settingsDialog.encoding.noiseSettings().getValue();
        keepAspectCheckBox.setSelected(ns != null);

        // When no noise is stored, the fields show YUV_GRAIN's settings; those reach the preset
        // only once updateNoise runs, for example when the box is checked.
        final NoiseSettings ns2 = ns != null ? ns : GrainType.YUV_GRAIN
                .getSettings();

        JLabel lumaNoise = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Luma"));
        lumaNoise.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        add(lumaNoise, "newline, skip 2, span 3");

        JLabel chromaNoise = new JLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Chroma"));
        chromaNoise.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        add(chromaNoise, "span 3");


        JLabel strengthLabel2 = UI.createFieldLabel(getString("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Strength"));
        add(strengthLabel2, firstColumnReference);

        // The third argument is the initial value: luma takes getStrengthY here, and chroma below
        // takes getStrengthCr.
        startField = new FloatSlider(0.0f, 1f, ns2.getStrengthY(), 0.01f, 2);
        JSlider lumaStrengthSlider = startField.getSlider();
        add(lumaStrengthSlider, "span 2, pad 0 3 0 0, growx");
        FloatTextField lumaStrengthSpinner = startField.getField();
        add(lumaStrengthSpinner, "growx");

        endField = new FloatSlider(0f, 1f, ns2.getStrengthCr(), 0.01f, 2);
        JSlider chromaStrengthSlider = endField.getSlider();
        add(chromaStrengthSlider, "span 2, pad 0 3 0 0, growx");
        FloatTextField chromaStrengthSpinner = endField.getField();
        add(chromaStrengthSpinner, "growx");


        // Excludes the noise checkbox itself for the same reason as the unsharp row.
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
        // Registered without a property name, so updateNoise runs on every bound property change
        // of these fields, not only on "value" as in the unsharp row.
        chromaStrengthSpinner.addPropertyChangeListener(pl2);
        lumaStrengthSpinner.addPropertyChangeListener(pl2);


        // Matches the initial checkbox state before the toggle listener exists.
        SwingHelper.setComponentsEnabled(keepAspectCheckBox.isSelected(), noiseComponents);
        keepAspectCheckBox.addItemListener(e -> {
            SwingHelper.setComponentsEnabled(keepAspectCheckBox.isSelected(), noiseComponents);
            updateNoise();
        });
    }


    final void updateOverlay() {
        String text = settingsDialog.overlayFileNameField.getText();
        // The overlay is stored only when the box is checked and the path is non-empty; any other
        // state clears it, so a checked box with an empty path means no overlay.
        if (settingsDialog.overlayOkBox.isSelected() && !Strings.isNullOrEmpty(text)) {
            // the dialog checks the file when it is confirmed
            settingsDialog.encoding.overlay().setValue(
                    new OverlaySettings(FileUtils.toContent(new File(text)),
                            (OverlayPosition) settingsDialog.overlayPositionCombo
                                    .getSelectedItem(), settingsDialog.overlayOffsetXSpinner.getValue(),
                            settingsDialog.overlayOffsetYSpinner.getValue()));
        } else {
            settingsDialog.encoding.overlay().setValue(null);
        }

    }

    final void updateNoise() {

        // Built from the two slider values, with endField's value passed twice and the last three
        // arguments 0; a cleared checkbox stores null instead.
        NoiseSettings val = keepAspectCheckBox.isSelected()
                ? new NoiseSettings(
                startField.getValue(),
                endField.getValue(),
                endField.getValue(), 0, 0, 0) : null;
        settingsDialog.encoding.noiseSettings().setValue(val);

        settingsDialog.refreshSettings(keepAspectCheckBox);

        VideoSettingsDialog.LOG.debug("set noise settings to {}", val);
    }

    /**
     * Maps a stored spec onto the four fields; the chroma radius field gets the mean of the chroma
     * matrix X and Y, for example 5 and 7 give 6.
     */
    private void applyUnsharpSettings(OverlaySpec settings) {
        scaleSpinner.setValue(settings.getLumaAmount());
        qualityScaleSpinner
                .setValue((settings.getLumaMatrixX() + settings.getLumaMatrixX()) / 2);
        rotationSpinner.setValue(settings.getChromaAmount());

        heightField
                .setValue((settings.getChromaMatrixX() + settings.getChromaMatrixY()) / 2);

    }

    /**
     * Rebuilds the spec from all four fields on every call, passing each radius field's value
     * twice in a row and each amount once; with the box cleared it stores null.
     */
    final void updateUnsharp() {
        OverlaySpec val = bitRateUnitLabel.isSelected()
                ? new OverlaySpec(
                qualityScaleSpinner.getValue(),
                qualityScaleSpinner.getValue(),
                scaleSpinner.getValue(),
                heightField.getValue(),
                heightField.getValue(),
                rotationSpinner.getValue()) : null;
        settingsDialog.encoding.unsharp().setValue(val);

        settingsDialog.refreshSettings(bitRateUnitLabel);

        VideoSettingsDialog.LOG.debug("set unsharp settings to {}", val);
    }

}
