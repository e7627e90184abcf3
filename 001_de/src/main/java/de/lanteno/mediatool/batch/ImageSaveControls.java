/*
 * Builds and wires the Swing controls for still image output: size, keep-aspect, scaling,
 * rotation, format and JPEG quality. buildSettings reads them back as a StillFrameExportSettings.
 * The set of input resolutions decides the mode. With one resolution the size fields and aspect
 * checkbox are shown and scaling is EXACT. With several, a size policy combo chooses between each
 * source's own size and a custom size with a scaling strategy. Listeners keep the size fields
 * consistent with rotation and aspect ratio while the user edits.
 */
package de.lanteno.mediatool.batch;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.widgets.ResolutionPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.autocomplete.FloatSlider;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class ImageSaveControls {
	private final Set<Resolution> resolutions;
	/**
	 * Last rotation the combo held, compared with each new choice to decide whether width and
	 * height must be swapped.
	 */
	private Rotation rotation;
	private ResolutionPanel resolutionSpinner;
	private JCheckBox keepAspectCheckBox;
	private JComboBox<ContainerFormat> formatCombo;
	private FloatSlider qualitySlider;
	private JComboBox<ScaleMode> scalingCombo;
	private JComboBox<ResolutionPolicy> sizeCombo;
	private JComboBox<Rotation> rotationCombo;
	private final JLabel keepOriginalSizeLabel = new JLabel(Resources.getText("ImageSaveControls.Labels.KeepOriginalSize"));
	private final JLabel scalingLabel = new JLabel(Resources.getText("ImageSaveControls.Labels.ScalingStrategy"));
	private final JLabel formatLabel = UI.createFieldLabel(Resources.getText("ImageSaveControls.Labels.Format"));
	private final JLabel qualityLabel = new JLabel(Resources.getText("ImageSaveControls.Labels.Quality")+":");
	private final JLabel resolutionLabel = UI.createFieldLabel(Resources.getText("ImageSaveControls.Labels.Resolution"));
	private final JLabel rotationLabel = UI.createFieldLabel(Resources.getText("ImageSaveControls.Labels.Rotation"));

	/**
	 * A null initialSettings is replaced by defaults; inputResolutions must be non-null and
	 * non-empty.
	 */
	public ImageSaveControls(Set<Resolution> inputResolutions, StillFrameExportSettings initialSettings) {
		if(initialSettings == null) {
			initialSettings = new StillFrameExportSettings();
		}
		final StillFrameExportSettings startSettings = initialSettings;
		Preconditions.checkNotNull(inputResolutions, "Null input resolutions");
		Preconditions.checkArgument(!inputResolutions.isEmpty(), "No input resolutions supplied");
		resolutions = inputResolutions;

		formatCombo = new JComboBox<>(new SelectableListModel<>(ContainerFormat.JPEG, ContainerFormat.PNG));
		formatCombo.addItemListener(e -> updateQualityVisibility());

		// Without a stored size the start value comes from the inputs, see defaultResolution.
		Resolution initialResolution = initialSettings.getResolution() != null ? initialSettings.getResolution() : defaultResolution();
		resolutionSpinner = new ResolutionPanel(initialResolution, 1, 10000, 1, 10000);
		// NO_QUALITY means none was stored, so the slider starts at 95.
		float quality = initialSettings.getQuality() != StillFrameExportSettings.NO_QUALITY ?
				initialSettings.getQuality() : 95;
		qualitySlider = new FloatSlider(1f, 100f, quality, 1f, 1);
		qualitySlider.getField();

		sizeCombo = new JComboBox<>(new SelectableListModel<>(ResolutionPolicy.values()));
		ComboBoxSupport.setLabelFunction(sizeCombo,	(ResolutionPolicy p) -> {
			return p == null ? "" : Resources.getText("ResolutionPolicy_"+p.name());
		});

		SelectableListModel<ScaleMode> strategyModel = new SelectableListModel<>(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO, ScaleMode.EXACT);
		scalingCombo = new JComboBox<>(new SelectableListModel<>(strategyModel));
		ComboBoxSupport.setLabelFunction(scalingCombo,	(ScaleMode p) -> {
			return p == null ? "" : Resources.getText("ScalingStrategy_"+p.name());
		});
		// Boxfit is the preselected scaling strategy.
		scalingCombo.setSelectedItem(ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);

		rotationCombo = new JComboBox<>(new SelectableListModel<>(Rotation.values()));
		ComboBoxSupport.setLabelFunction(rotationCombo,	(Rotation rot) -> {
			return rot == null ? "" : Resources.getText("RotationPolicy_"+rot.name());
		});
		rotation = initialSettings.getRotation();
		rotationCombo.setSelectedItem(rotation);
		// Only a quarter-turn change swaps the fields. Going from KEEP_ORIENTATION to ROTATE_90
		// turns 1920x1080 into 1080x1920, while ROTATE_90 to ROTATE_270 keeps 1080x1920. With
		// keep-aspect on, the converter is inverted first so the locked ratio follows the swapped
		// sides.
		rotationCombo.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				Rotation newRotation = (Rotation) e.getItem();
				if(isCompatibleRotation(rotation, newRotation)) {
					if(keepAspectCheckBox.isSelected()) {
						resolutionSpinner.setConverter(resolutionSpinner.getConverter().inverse());
					}

					//invert
					resolutionSpinner.setSize(Resolution.of(resolutionSpinner.getSize().getHeight(), resolutionSpinner.getSize().getWidth()));
				}
				rotation = newRotation;
			}
		});

		keepAspectCheckBox = new JCheckBox(Resources.getText("ImageSaveControls.Labels.KeepAspectRatio"));
		// With a single input, checking the box locks the size fields to that input's aspect
		// ratio. The ratio is inverted when the current rotation is a quarter turn away from the
		// starting one, and unchecking removes the lock. With several inputs the checkbox changes
		// nothing.
		keepAspectCheckBox.addItemListener(e -> {
			if(hasSingleResolution()) {
				resolutionSpinner.setConverter(
						keepAspectCheckBox.isSelected() ? 
							!isCompatibleRotation(startSettings.getRotation(), rotation) ? 
									inputResolutions.iterator().next().getAspectRatio() : 
									inputResolutions.iterator().next().getAspectRatio().inverse()
									: null);
			}
		});
		// Selecting after the listener is registered fires it once, so the aspect lock is in place
		// from the start.
		keepAspectCheckBox.setSelected(true);

		JLabel keepAspectRatioCopyLabel = UI.createFieldLabel(Resources.getText("ImageSaveControls.Labels.KeepAspectRatio"));
		// Custom-size widgets, shown only when a custom size applies.
		JComponent[] panelsToHide = new JComponent[] {
				scalingLabel, scalingCombo,
				resolutionSpinner.getHeightSpinner(), resolutionSpinner.getWidthSpinner(), resolutionSpinner.getSeparatorLabel(),
				keepAspectRatioCopyLabel, keepAspectCheckBox
		};

		sizeCombo.addItemListener(e -> {
			ComponentUtils.setVisibleAll(ResolutionPolicy.CUSTOM == sizeCombo.getSelectedItem(), panelsToHide);
		});

		if(initialSettings.getFormat() != null) {
			formatCombo.setSelectedItem(initialSettings.getFormat());
		}
		// Initial visibility: shown for a single input, otherwise only if the size combo already
		// holds CUSTOM.
		ComponentUtils.setVisibleAll(hasSingleResolution() || ResolutionPolicy.CUSTOM == sizeCombo.getSelectedItem(), panelsToHide);
	}

	/**
	 * One input gives its own size. Several give the largest width and the largest height, which
	 * may come from different inputs: 1920x1080 and 1080x1920 give 1920x1920.
	 */
	private Resolution defaultResolution() {
		if(hasSingleResolution()) {
			return resolutions.iterator().next();
		}

		int width = 0;
		int height = 0;
		for (Resolution resolution : resolutions) {
			width = Math.max(width, resolution.getWidth());
			height = Math.max(height, resolution.getHeight());
		}

		return Resolution.of(width, height);
	}

	/**
	 * Returns false for equal rotations and for the pairs KEEP_ORIENTATION/ROTATE_180 and
	 * ROTATE_90/ROTATE_270, and true for any other pair. The listeners read true as a change that
	 * swaps width and height.
	 */
	private boolean isCompatibleRotation(Rotation original, Rotation rotation) {
		if(original.equals(rotation)) {
			return false;
		}

		if(original.equals(Rotation.KEEP_ORIENTATION) && rotation.equals(Rotation.ROTATE_180)) {
			return false;
		}

		if(original.equals(Rotation.ROTATE_180) && rotation.equals(Rotation.KEEP_ORIENTATION)) {
			return false;
		}
		
		if(original.equals(Rotation.ROTATE_90) && rotation.equals(Rotation.ROTATE_270)) {
			return false;
		}

		if(original.equals(Rotation.ROTATE_270) && rotation.equals(Rotation.ROTATE_90)) {
			return false;
		}

		return true;
	}

	private void updateQualityVisibility() {
		boolean hasQuality = isQualityFormat();
		qualityLabel.setVisible(hasQuality);
		qualitySlider.getField().setVisible(hasQuality);
		qualitySlider.getSlider().setVisible(hasQuality);
	}

	/**
	 * Only JPEG uses a quality value; for PNG the slider is hidden and buildSettings sets no
	 * quality.
	 */
	private boolean isQualityFormat() {
		return ContainerFormat.JPEG == formatCombo.getSelectedItem();
	}

	public JComboBox getSizeCombo() {
		return sizeCombo;
	}

	public ResolutionPanel getResolutionSpinner() {
		return resolutionSpinner;
	}

	public JLabel getKeepOriginalSizeLabel() {
		return keepOriginalSizeLabel;
	}

	public JComboBox getFormatCombo() {
		return formatCombo;
	}

	public FloatSlider getQualitySlider() {
		return qualitySlider;
	}

	public JComboBox getScalingCombo() {
		return scalingCombo;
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
	 * Adds the controls row by row to a MigLayout container. In single mode the size row holds the
	 * size fields and the aspect checkbox; otherwise it holds the policy combo, the size fields
	 * and the scaling combo.
	 */
	public void layoutControls(Container content) {
		final CC labelCC = UI.rightAlignConstraints().span(2).newline();
		final CC panelCC = new CC().growX().span(2);

		content.add(resolutionLabel, labelCC);
		JComponent resolutionComponent = resolutionSpinner.getComponent();

		if(hasSingleResolution()) {
			content.add(resolutionComponent, "span 2, growx");
			content.add(keepAspectCheckBox, "span 6");
		} else {
			content.add(sizeCombo, "span 2, growx");
			content.add(resolutionComponent, "span 2, growx");
			content.add(scalingCombo, "span 4");
		}

		content.add(rotationLabel, labelCC);
		content.add(rotationCombo, panelCC);

		content.add(formatLabel, labelCC);
		content.add(formatCombo, panelCC);

		content.add(qualityLabel, "span 6, split");
		content.add(qualitySlider.getSlider(), "growx");
		content.add(qualitySlider.getField());
	}

	/**
	 * Also true for an empty set, which the constructor rejects.
	 */
	private boolean hasSingleResolution() {
		return resolutions.size() < 2;
	}

	/**
	 * With one input, or any policy other than LIKE_SOURCE, the spinner size is used, with EXACT
	 * scaling for one input or the chosen strategy for several. LIKE_SOURCE only sets the
	 * like-source flag. Rotation is taken in both branches and quality only for JPEG, so other
	 * formats keep NO_QUALITY.
	 */
	public StillFrameExportSettings buildSettings() {
		StillFrameExportSettings settings = new StillFrameExportSettings();
		settings.setFormat((ContainerFormat) formatCombo.getSelectedItem());
		boolean singleResolution = hasSingleResolution();
		if(singleResolution || (sizeCombo.getSelectedItem() != ResolutionPolicy.LIKE_SOURCE)) {
			settings.setResolution(resolutionSpinner.getSize());
			settings.setScalingStrategy(singleResolution ? ScaleMode.EXACT : (ScaleMode) scalingCombo.getSelectedItem());
			settings.setRotation((Rotation) rotationCombo.getSelectedItem());
		} else {
			settings.setLikeSource(true);
			settings.setRotation((Rotation) rotationCombo.getSelectedItem());
		}
		if(isQualityFormat()) {
			settings.setQuality(qualitySlider.getValue());
		}
		return settings;
	}
}
