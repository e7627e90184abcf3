/*
 * Creates and holds the Swing controls for image export: target size, aspect-ratio lock,
 * resolution policy, scaling strategy, format and JPEG quality, seeded from an optional
 * StillFrameExportSettings. Behaviour turns on whether the input set has one resolution or
 * several. With one, the size editor and the aspect-ratio box are used. With several, the policy
 * box decides whether the custom sizing controls are visible. layoutControls places the controls
 * into a caller's container, and buildSettings reads the current selections back into a new
 * settings object.
 */
package de.lanteno.mediatool.batchtransform;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.editor.ValueEditor;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.widgets.DurationField;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * Builds the settings controls for saving images.
 */
public class ImageSaveControls {
    /**
     * Input resolutions; fewer than two counts as single mode, and in that mode the first element
     * supplies the locked aspect ratio and the default size.
     */
    private final Set<Resolution> resolutions;
    private ValueEditor sizeControl;
    private JCheckBox keepAspectRatioBox;
    private JComboBox formatBox;
    private JComboBox resolutionPolicyBox;
    private DurationField qualitySlider;
    private JComboBox scalingStrategyBox;

    private final JLabel keepOriginalSizeLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.KeepOriginalSize"));
    private final JLabel scalingLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.ScalingStrategy"));
    private final JLabel formatLabel = UI.createFieldLabel(Resources.getString("ImageSaveControls.Labels.Format"));
    private final JLabel qualityLabel = new JLabel(Resources.getString("ImageSaveControls.Labels.Quality") + ":");
    private final JLabel resolutionLabel = UI.createFieldLabel(Resources.getString("ImageSaveControls.Labels.Resolution"));

    public ImageSaveControls(Set<Resolution> resolutions, StillFrameExportSettings baseSettings) {
        // A null base is replaced by default settings so that later reads of its fields need no
        // null checks.
        if (baseSettings == null) {
            baseSettings = new StillFrameExportSettings();
        }

        // An empty set is rejected because defaultResolution and the aspect lock both read an
        // element from it.
        Preconditions.checkNotNull(resolutions, "Null input resolutions");
        Preconditions.checkArgument(!resolutions.isEmpty(), "No input resolutions supplied");
        this.resolutions = resolutions;

        formatBox = new JComboBox<>(new ContainerFormat[]{ContainerFormat.JPEG, ContainerFormat.PNG});
        // Changing the format toggles the quality controls, since quality applies only to JPEG.
        formatBox.addItemListener(e -> updateQualityVisibility());

        // A resolution stored in the base settings wins; otherwise the single input's size or the
        // per-axis maximum of all inputs is used.
        Resolution defaultResolution = baseSettings.getResolution() != null ? baseSettings.getResolution() : defaultResolution();

        sizeControl = new ValueEditor(defaultResolution, 1, 10000, 1, 10000);

        // A stored quality of exactly 0 counts as unset and becomes 95.
        float defaultQuality = baseSettings.getQuality() != 0.0f ? baseSettings.getQuality() : 95f;
        qualitySlider = new DurationField(1.0f, 100.0f, defaultQuality, 1.0f, 1);
        qualitySlider.getValueLabel();

        resolutionPolicyBox = new JComboBox<>(ResolutionPolicy.values());
        // Display text comes from resource keys made of "ResolutionPolicy_" plus the constant
        // name, for example ResolutionPolicy_CUSTOM.
        resolutionPolicyBox.setRenderer(ListRenderers.create(policy -> Resources.getString("ResolutionPolicy_" + policy)));

        SingleSelectionListModel<FitMode> scalingStrategies = new SingleSelectionListModel<>(new FitMode[]{
                FitMode.BOXFIT_KEEP_ASPECT_RATIO,
                FitMode.EXACT
        });
        scalingStrategyBox = new JComboBox<>(scalingStrategies);
        scalingStrategyBox.setRenderer(ListRenderers.create(strategy -> Resources.getString("ScalingStrategy_" + strategy)));
        scalingStrategyBox.setSelectedItem(FitMode.BOXFIT_KEEP_ASPECT_RATIO);

        keepAspectRatioBox = new JCheckBox(Resources.getString("ImageSaveControls.Labels.KeepAspectRatio"));
        // Locking only acts in single mode: checking the box pins the editor to the sole input's
        // aspect ratio, and unchecking passes null to release it. With several inputs the listener
        // returns without effect.
        keepAspectRatioBox.addItemListener(e -> {
            ValueEditor sc = sizeControl;
            if (!hasSingleResolution()) {
                return;
            }
            sc.setAspectRatio(keepAspectRatioBox.isSelected() ? resolutions.iterator().next().getAspectRatio() : null);
        });
        // The box starts unselected, so selecting it here fires the listener above and a single
        // input starts with its aspect ratio locked.
        keepAspectRatioBox.setSelected(true);

        JLabel keepAspectRatioLabel = UI.createFieldLabel(Resources.getString("ImageSaveControls.Labels.KeepAspectRatio"));

        // Everything tied to custom sizing, shown or hidden together as one group.
        final JComponent[] scalingComponents = new JComponent[]{
                scalingLabel,
                scalingStrategyBox,
                sizeControl.getAspectControl(),
                sizeControl.getWidthControl(),
                sizeControl.getHeightControl(),
                keepAspectRatioLabel,
                keepAspectRatioBox
        };
        // After a policy change, the scaling group is visible only while CUSTOM is selected.
        resolutionPolicyBox.addItemListener(e -> {
            boolean visible = ResolutionPolicy.CUSTOM ==
                    resolutionPolicyBox.getSelectedItem();
            SwingHelper.setComponentsVisible(visible, scalingComponents);
        });

        // The format is selected after the item listener exists, so a change of selection also
        // updates quality visibility.
        if (baseSettings.getFormat() != null) {
            formatBox.setSelectedItem(baseSettings.getFormat());
        }
        // Initial visibility: shown for a single input, or when the policy box starts on CUSTOM.
        // With several inputs the box starts on its first item, LIKE_SOURCE, so the group starts
        // hidden.
        SwingHelper.setComponentsVisible(hasSingleResolution() ||
                        ResolutionPolicy.CUSTOM == resolutionPolicyBox.getSelectedItem(),
                scalingComponents);
    }

    /**
     * With several inputs, builds a size that covers all of them per axis: 1920x1080 and 1080x1920
     * yield 1920x1920.
     */
    private Resolution defaultResolution() {
        if (hasSingleResolution()) {
            return resolutions.iterator().next();
        }
        int maxX = 0, maxY = 0;
        for (Resolution resolution : resolutions) {
            maxX = Math.max(maxX, resolution.getWidth());
            maxY = Math.max(maxY, resolution.getHeight());
        }
        return Resolution.of(maxX, maxY);
    }

    /**
     * Shows or hides the quality label, the slider and its value label together, depending on
     * whether JPEG is selected.
     */
    private void updateQualityVisibility() {
        boolean visible = isJpegFormat();
        qualityLabel.setVisible(visible);
        qualitySlider.getValueLabel().setVisible(visible);
        qualitySlider.getSlider().setVisible(visible);
    }

    private boolean isJpegFormat() {
        return ContainerFormat.JPEG == formatBox.getSelectedItem();
    }

    public JComboBox getResolutionPolicyBox() {
        return resolutionPolicyBox;
    }

    public ValueEditor getSizeControl() {
        return sizeControl;
    }

    public JLabel getKeepOriginalSizeLabel() {
        return keepOriginalSizeLabel;
    }

    public JComboBox getFormatBox() {
        return formatBox;
    }

    public DurationField getQualitySlider() {
        return qualitySlider;
    }

    public JComboBox getScalingStrategyBox() {
        return scalingStrategyBox;
    }

    public JLabel getScalingLabel() {
        return scalingLabel;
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
     * Adds the controls to the container with MigLayout constraints: the resolution label, then
     * either the size editor and aspect box (single) or the policy box, size editor and scaling
     * box (several), then the format row and a split quality row.
     */
    public void layoutControls(Container container) {
        CC spanTwo = UI.rightAlignConstraints().span(new int[]{2}).newline();
        CC trailing2 = new CC().growX().span(new int[]{2});
        container.add(resolutionLabel, spanTwo);
        JComponent sizeControlComponent = sizeControl.getPanel();
        if (hasSingleResolution()) {
            container.add(sizeControlComponent, "span 2, growx");
            container.add(keepAspectRatioBox, "span 6");
        } else {
            container.add(resolutionPolicyBox, "span 2, growx");
            container.add(sizeControlComponent, "span 2, growx");
            container.add(scalingStrategyBox, "span 4");
        }
        container.add(formatLabel, spanTwo);
        container.add(formatBox, trailing2);
        container.add(qualityLabel, "span 6, split");
        container.add(qualitySlider.getSlider(), "growx");
        container.add(qualitySlider.getValueLabel());
    }

    /**
     * Zero is ruled out by the constructor check, so in practice this means exactly one
     * resolution.
     */
    private boolean hasSingleResolution() {
        return resolutions.size() < 2;
    }

    /**
     * Builds the settings based on selections.
     */
    public StillFrameExportSettings buildSettings() {
        // Starts from fresh settings, so any base value not set below keeps the class default.
        StillFrameExportSettings settings = new StillFrameExportSettings();
        settings.setFormat((ContainerFormat) formatBox.getSelectedItem());
        boolean single = hasSingleResolution();
        // Resizes when there is a single input or the policy is not LIKE_SOURCE. A single input
        // always uses EXACT scaling; otherwise the chosen strategy applies. LIKE_SOURCE with
        // several inputs only marks skip-resize.
        if (single || resolutionPolicyBox.getSelectedItem() != ResolutionPolicy.LIKE_SOURCE) {
            settings.setResolution(sizeControl.getResolution());
            settings.setScalingStrategy(single ? FitMode.EXACT :
                    (FitMode) scalingStrategyBox.getSelectedItem());
        } else {
            settings.setSkipResize(true);
        }
        // Quality is written only for JPEG; PNG keeps the default.
        if (isJpegFormat()) {
            settings.setQuality(qualitySlider.getValue());
        }
        return settings;
    }
}
