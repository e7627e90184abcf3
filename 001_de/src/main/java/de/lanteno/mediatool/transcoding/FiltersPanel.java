package de.lanteno.mediatool.transcoding;

import com.google.common.base.Strings;

import de.lanteno.file.FileUtils;
import de.lanteno.media.components.transcode.AtaDenoiseSettings;
import de.lanteno.media.components.transcode.OverlayPosition;
import de.lanteno.media.components.transcode.OverlaySettings;
import de.lanteno.media.components.transcoding.NoiseSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.autocomplete.FloatTextField;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

/**
 * The filters tab of the video settings dialog: denoise, film grain and an image overlay. Each
 * control writes its filter into the dialog's preset at once; an unchecked filter is stored as
 * null. The overlay controls are the dialog's own fields, which it checks on OK.
 */
class FiltersPanel extends JPanel {

    private final VideoSettingsDialog owner;
    private final JCheckBox noiseBox;
    private final FloatTextField lumaNoiseField;
    private final FloatTextField chromaNoiseField;

    FiltersPanel(VideoSettingsDialog owner) {
        super(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10)));
        this.owner = owner;

        // denoise
        JCheckBox denoiseBox = new JCheckBox(Resources.getText("TranscodingDialog.VideoSettings.Filters.Denoise.Labels.Denoise"));
        denoiseBox.setSelected(owner.encoding.ataDenoise().getValue() != null);
        denoiseBox.addItemListener(e -> {
            // Checking stores default strengths, so earlier denoise values are not kept.
            owner.encoding.ataDenoise().setValue(denoiseBox.isSelected() ? new AtaDenoiseSettings() : null);
            owner.refreshSettings(denoiseBox);
        });
        add(denoiseBox, "span");

        // film grain; without stored settings the fields start from the YUV grain preset
        noiseBox = new JCheckBox(Resources.getText("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise"));
        NoiseSettings noise = owner.encoding.noiseSettings().getValue();
        noiseBox.setSelected(noise != null);
        NoiseSettings shown = noise != null ? noise : NoisePreset.YUV_GRAIN.getSettings();
        add(noiseBox, "newline, span");
        JLabel strengthLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Filters.Noise.Labels.Noise.Strength"));
        add(strengthLabel, UI.rightAlignConstraints().newline().span(2));
        lumaNoiseField = new FloatTextField(4, shown.getStrengthY(), 0f, 1f, false);
        chromaNoiseField = new FloatTextField(4, shown.getStrengthCr(), 0f, 1f, false);
        add(lumaNoiseField, "split 2");
        add(chromaNoiseField, "wrap");
        JComponent[] noiseComponents = {strengthLabel, lumaNoiseField, chromaNoiseField};
        ComponentUtils.setEnabledAll(noiseBox.isSelected(), noiseComponents);
        noiseBox.addItemListener(e -> {
            ComponentUtils.setEnabledAll(noiseBox.isSelected(), noiseComponents);
            updateNoise();
        });
        lumaNoiseField.addPropertyChangeListener(FloatTextField.VALUE_PROPERTY, e -> updateNoise());
        chromaNoiseField.addPropertyChangeListener(FloatTextField.VALUE_PROPERTY, e -> updateNoise());

        // image overlay
        OverlaySettings overlay = owner.encoding.overlay().getValue();
        owner.overlayOkBox = new JCheckBox(Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay"));
        owner.overlayOkBox.setSelected(overlay != null);
        add(owner.overlayOkBox, "newline, span");

        JLabel imageLabel = new JLabel(Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Image"));
        add(imageLabel, UI.rightAlignConstraints().newline().span(2));
        owner.overlayFileNameField = new JXTextField();
        add(owner.overlayFileNameField, "spanx 4, growx");
        owner.overlayBrowseButton = new JButton(Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Buttons.SelectFile"));
        owner.overlayBrowseButton.addActionListener(e -> {
            FileDialog dialog = FileDialogFactory.createFileDialog(owner,
                    Resources.getText("TranscodingDialog.VideoSettings.Filters.SelectFile.FileDialog.Title"), FileDialog.LOAD);
            dialog.setVisible(true);
            // getFile() is null when the user cancels.
            if (dialog.getFile() != null) {
                owner.overlayFileNameField.setText(new File(dialog.getDirectory(), dialog.getFile()).getAbsolutePath());
                updateOverlay();
            }
        });
        add(owner.overlayBrowseButton, "wrap");

        JLabel positionLabel = new JLabel(Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Position"));
        add(positionLabel, UI.rightAlignConstraints().span(2));
        // Offsets stay inside the smallest source picture.
        owner.overlayOffsetXSpinner = new IntTextField(4, 0, Math.max(0, owner.sourceInfo.getMinWidth() - 2));
        owner.overlayOffsetYSpinner = new IntTextField(4, 0, Math.max(0, owner.sourceInfo.getMinHeight() - 2));
        add(owner.overlayOffsetXSpinner, "split 2");
        add(owner.overlayOffsetYSpinner, "wrap");

        JLabel originLabel = new JLabel(Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Labels.Overlay.Origin"));
        add(originLabel, UI.rightAlignConstraints().span(2));
        owner.overlayPositionCombo = new JComboBox<>(new SelectableListModel<>(OverlayPosition.values()));
        ComboBoxSupport.setLabelFunction(owner.overlayPositionCombo, value -> value == null ? "" : Resources.getText("Overlay.OriginPreset." + value));
        add(owner.overlayPositionCombo, "wrap");

        // A stored overlay restores its file, offsets and origin before the listeners are added.
        if (overlay != null) {
            owner.overlayFileNameField.setText(FileUtils.fromContent(overlay.getContent()).getAbsolutePath());
            owner.overlayOffsetXSpinner.setValue(overlay.getX());
            owner.overlayOffsetYSpinner.setValue(overlay.getY());
            owner.overlayPositionCombo.setSelectedItem(overlay.getPosition());
        } else {
            owner.overlayOffsetXSpinner.setValue(0);
            owner.overlayOffsetYSpinner.setValue(0);
            owner.overlayPositionCombo.setSelectedItem(OverlayPosition.TOP_LEFT);
        }
        owner.overlayOffsetXSpinner.addPropertyChangeListener(IntTextField.VALUE_PROPERTY, e -> updateOverlay());
        owner.overlayOffsetYSpinner.addPropertyChangeListener(IntTextField.VALUE_PROPERTY, e -> updateOverlay());
        owner.overlayPositionCombo.addItemListener(e -> updateOverlay());
        owner.overlayFileNameField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                updateOverlay();
            }
        });

        owner.overlayComponents = new JComponent[] {imageLabel, owner.overlayFileNameField, owner.overlayBrowseButton,
                positionLabel, owner.overlayOffsetXSpinner, owner.overlayOffsetYSpinner, originLabel, owner.overlayPositionCombo};
        ComponentUtils.setEnabledAll(owner.overlayOkBox.isSelected(), owner.overlayComponents);
        owner.overlayOkBox.addItemListener(e -> {
            ComponentUtils.setEnabledAll(owner.overlayOkBox.isSelected(), owner.overlayComponents);
            updateOverlay();
        });
    }

    /**
     * Luma takes the first strength and chroma the two chroma strengths; the RGB strengths stay 0.
     */
    private void updateNoise() {
        Float luma = lumaNoiseField.getValue();
        Float chroma = chromaNoiseField.getValue();
        owner.encoding.noiseSettings().setValue(noiseBox.isSelected() && luma != null && chroma != null
                ? new NoiseSettings(luma, chroma, chroma, 0f, 0f, 0f) : null);
        owner.refreshSettings(noiseBox);
    }

    /**
     * An overlay is stored only while the box is checked and a file is named; otherwise null.
     */
    private void updateOverlay() {
        String path = owner.overlayFileNameField.getText();
        Integer x = owner.overlayOffsetXSpinner.getValue();
        Integer y = owner.overlayOffsetYSpinner.getValue();
        owner.encoding.overlay().setValue(owner.overlayOkBox.isSelected() && !Strings.isNullOrEmpty(path)
                ? new OverlaySettings(FileUtils.toContent(new File(path)), (OverlayPosition) owner.overlayPositionCombo.getSelectedItem(),
                        x != null ? x : 0, y != null ? y : 0)
                : null);
        owner.refreshSettings(owner.overlayOkBox);
    }
}
