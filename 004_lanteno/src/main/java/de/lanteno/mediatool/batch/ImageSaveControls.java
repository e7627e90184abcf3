/*
 * Builds the Swing controls for image output settings and turns their current state into a
 * StillFrameExportSettings. The controls cover size, aspect lock, resolution policy, scaling,
 * rotation, format and quality. The layout depends on whether the selection is uniform, meaning
 * one distinct size and rotation angles on one axis. A uniform selection gets a size editor with a
 * keep-aspect box; a mixed one gets a resolution policy combo, the size editor and a scaling
 * combo. Listeners keep the size editor in step with rotation and aspect choices and show quality
 * only for JPEG.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.editors.ResolutionEditor;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.ResolutionSelection;
import de.lanteno.mediatool.export.StillExportSettingsStore;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentDecorator;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.controls.NumberSlider;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.event.ItemEvent;

import javax.annotation.Nonnull;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class ImageSaveControls {

    private final ResolutionSelection selection;
    /**
     * Computed once from the selection, so building these controls from an empty
     * ResolutionSelection throws IllegalStateException; for example sizes {1920x1080} at angles
     * {0,180} give true, while the same size at {0,90} gives false.
     */
    private final boolean uniformSelection;
    /**
     * Last rotation selected, initialised from the settings; the keep-aspect listener resolves
     * sizes with it.
     */
    private OrientationMode rotation;
    private ResolutionEditor resolutionModel;
    private JCheckBox keepAspectCheckBox;
    private JComboBox<ContainerFormat> formatCombo;
    private NumberSlider qualitySlider;
    private JComboBox<ScalingStrategy> scalingCombo;
    private JComboBox<ResolutionPolicy> resolutionCombo;
    private JComboBox<OrientationMode> rotationCombo;
    private final JLabel keepOriginalSizeLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.KeepOriginalSize"));
    private final JLabel scalingStrategyLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.ScalingStrategy"));
    private final JLabel formatLabel = UI.createFormLabel(Resources.getString("ImageSaveControls.Labels.Format"));
    private final JLabel qualityLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.Quality")+":");
    private final JLabel resolutionLabel = UI.createFormLabel(Resources.getString("ImageSaveControls.Labels.Resolution"));
    private final JLabel rotationLabel = UI.createFormLabel(Resources.getString("ImageSaveControls.Labels.Rotation"));


    public ImageSaveControls(@Nonnull ResolutionSelection selection, StillFrameExportSettings settingsArg) {
        StillFrameExportSettings settings = settingsArg;
        // A null settings argument falls back to defaults: JPEG, AUTOMATIC, no resolution, unset
        // quality.
        if (settings == null) {
            settings = new StillFrameExportSettings();
        }
        this.selection = selection;
        uniformSelection = selection.hasSingleSize() && selection.isAxisConsistent();
        formatCombo = new JComboBox<ContainerFormat>(new SelectableListModel<>(new ContainerFormat[]{ContainerFormat.JPEG, ContainerFormat.PNG}));
        // Re-evaluates quality visibility on every format change, including the selection made
        // from the stored format further down.
        formatCombo.addItemListener(e -> {
            updateQualityVisibility();
        });

        // A stored resolution wins; otherwise the bounding size of the selection under the
        // settings' rotation policy is used.
        ImageSize currentSize = settings.getResolution() != null
                ? settings.getResolution()
                : selection.resolve(settings.getRotationPolicy());
        resolutionModel = new ResolutionEditor(currentSize,1,10000,1,10000);

        // Zero is UNSET_QUALITY, so an unset quality starts the slider at 95.
        float quality = (settings.getQuality() != 0F) ? settings.getQuality() : 95F;
        qualitySlider = new NumberSlider(1F, 100F, quality, 1F, 1);
        qualitySlider.getValueField();

        resolutionCombo = new JComboBox<>(new SelectableListModel<ResolutionPolicy>(ResolutionPolicy.values()));
        // Labels come from resource keys made of a prefix plus the enum name, for example
        // ResolutionPolicy_CUSTOM; a null item shows empty text.
        ComboBoxSupport.setLabels(resolutionCombo, (ResolutionPolicy policy) -> {
            return policy == null ? "" : Resources.getString("ResolutionPolicy_"+policy.name());
        });
        // scaling combo
        SelectableListModel<ScalingStrategy> scalingStrategies = new SelectableListModel<>(new ScalingStrategy[]{ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO, ScalingStrategy.EXACT});
        scalingCombo = new JComboBox<>(new SelectableListModel<ScalingStrategy>(scalingStrategies));
        ComboBoxSupport.setLabels(scalingCombo, (ScalingStrategy value) -> {
            return value == null ? "" : Resources.getString("ScalingStrategy_"+value.name());
        });
        scalingCombo.setSelectedItem(ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO);

        rotationCombo = new JComboBox<>(new SelectableListModel<>(OrientationMode.values()));
        ComboBoxSupport.setLabels(rotationCombo, (OrientationMode policy) -> {
            return policy == null ? "" : Resources.getString("RotationPolicy_"+policy.name());
        });
        // Seeds the field before any rotation event so the keep-aspect listener has a value.
        rotation = settings.getRotationPolicy();
        rotationCombo.setSelectedItem(rotation);
        // On a new rotation, the selection's bounding size for it replaces the editor size, and
        // the aspect ratio is pinned first only with keep aspect on and a uniform selection. For
        // example, a single 1920x1080 frame recorded at angle 90 resolves under AUTOMATIC to
        // 1080x1920.
        rotationCombo.addItemListener(e ->  {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                rotation = (OrientationMode)e.getItem();
                ImageSize newSize = selection.resolve(rotation);
                if (keepAspectCheckBox.isSelected() && uniformSelection) {
                    resolutionModel.setAspectRatio(newSize.getAspectRatio());
                }
                resolutionModel.setSize(newSize);
            }
        });


        keepAspectCheckBox = new JCheckBox(Resources.getString("ImageSaveControls.Labels.KeepAspectRatio"));
        // Pins the editor's aspect to the selection's size under the current rotation, or clears
        // it with null; a mixed selection always clears it.
        keepAspectCheckBox.addItemListener(e -> {
            if (keepAspectCheckBox.isSelected() && uniformSelection) {
                resolutionModel.setAspectRatio(selection.resolve(rotation).getAspectRatio());
            } else {
                resolutionModel.setAspectRatio((AspectRatio)null);
            }
        });
        // Changing the state fires the listener above, so a uniform selection starts with its
        // aspect ratio pinned.
        keepAspectCheckBox.setSelected(true);

        // remember which components need to be enabled when 'custom' resolution policy is selected
        JLabel l = UI.createFormLabel(Resources.getString("ImageSaveControls.Labels.KeepAspectRatio"));
        // These components are toggled together by the resolution policy.
        JComponent[] componentsToBeDecorated = new JComponent[]{scalingStrategyLabel, scalingCombo,
                resolutionModel.getLabel(), resolutionModel.getWidthField(), resolutionModel.getHeightField(), l, keepAspectCheckBox};
        // enable/disable event handler for combo
        resolutionCombo.addItemListener(e -> {
            // Enabled only while CUSTOM is the selected policy.
            ComponentDecorator.setEnabled(ResolutionPolicy.CUSTOM == resolutionCombo.getSelectedItem(),
                    componentsToBeDecorated);
        });

        if (settings.getFormat() != null) {
            formatCombo.setSelectedItem(settings.getFormat());
        }

        // Initial state: enabled for a uniform selection or when CUSTOM is already selected,
        // otherwise disabled until CUSTOM is chosen.
        ComponentDecorator.setEnabled(uniformSelection || ResolutionPolicy.CUSTOM == resolutionCombo.getSelectedItem(), componentsToBeDecorated);
    }

    private void updateQualityVisibility() {
        boolean visible = isQualityApplicable();
        qualityLabel.setVisible(visible);
        qualitySlider.getValueField().setVisible(visible);
        qualitySlider.getSlider().setVisible(visible);
    }

    /**
     * Shared by the visibility update and buildSettings, so quality is both shown and stored only
     * for JPEG.
     */
    private boolean isQualityApplicable() {
        Object selectedFormat = formatCombo.getSelectedItem();
        return ContainerFormat.JPEG == selectedFormat;
    }

    public JComboBox getResolutionCombo() {
        return resolutionCombo;
    }

    public ResolutionEditor getResolutionModel() {
        return resolutionModel;
    }

    public JLabel getKeepOriginalSizeLabel() {
        return keepOriginalSizeLabel;
    }

    public JComboBox getFormatCombo() {
        return formatCombo;
    }

    public NumberSlider getQualitySlider() {
        return qualitySlider;
    }

    public JComboBox getScalingCombo() {
        return scalingCombo;
    }

    public JLabel getScalingLabel() {
        return scalingStrategyLabel;
    }

    public JLabel getFormatLabel() {
        return formatLabel;
    }

    public JLabel getQualityLabel() {
        return qualityLabel;
    }

    public JLabel getResolutionLabel() {
        return resolutionLabel;
    }

    /**
     * Adds rows for size, rotation, format and quality, each label right-aligned over two columns
     * on a new line. A uniform selection puts the size editor beside keep-aspect; a mixed one puts
     * the policy combo, size editor and scaling combo on that row.
     */
    public void addControls(Container c) {
        // resolution and format
        CC labelConstraints = UI.rightAlignedNoGap().span(2).newline();
        CC fieldConstraints = new CC().growX().span(2);

        c.add(resolutionLabel, labelConstraints);
        JComponent plainSizeComponent = resolutionModel.getComponent();
        if (uniformSelection) {
            c.add(plainSizeComponent, "span 2, growx");
            c.add(keepAspectCheckBox, "span 6");
        } else {
            c.add(resolutionCombo,"span 2, growx");
            c.add(plainSizeComponent,"span 2, growx");
            c.add(scalingCombo,"span 4");
        }

        c.add(rotationLabel,labelConstraints);
        c.add(rotationCombo,fieldConstraints);

        c.add(formatLabel, labelConstraints);
        c.add(formatCombo, fieldConstraints);

        // split keeps the label, slider and value field inside one six-column cell.
        c.add(qualityLabel, "span 6, split");
        c.add(qualitySlider.getSlider(), "growx");
        c.add(qualitySlider.getValueField());
    }

    /**
     * Returns a new object on each call, so callers hold an independent snapshot.
     */
    public StillFrameExportSettings buildSettings() {
        StillFrameExportSettings settings = new StillFrameExportSettings();
        // export settings
        settings.setFormat((ContainerFormat)formatCombo.getSelectedItem());
        OrientationMode newRotation = (OrientationMode)rotationCombo.getSelectedItem();
        settings.setRotationPolicy(newRotation);
        // For a mixed selection with LIKE_SOURCE, no size or scaling is set; the likeSource flag
        // makes createTransform skip size, scaling and orientation.
        if (!uniformSelection && resolutionCombo.getSelectedItem() == ResolutionPolicy.LIKE_SOURCE) {
            settings.setLikeSource(true);
        } else {
            // Otherwise the size goes through resolveExportSize with the chosen rotation, and a
            // uniform selection always uses EXACT scaling.
            settings.setResolution(StillExportSettingsStore.resolveExportSize(selection, resolutionModel.getSize(), newRotation));
            settings.setScalingStrategy(uniformSelection ? ScalingStrategy.EXACT : (ScalingStrategy)scalingCombo.getSelectedItem());
        }
        // Formats other than JPEG keep UNSET_QUALITY, so no quality filter is added.
        if (isQualityApplicable()) {
            settings.setQuality(qualitySlider.getValue());
        }
        return settings;
    }


}
