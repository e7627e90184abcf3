/*
 * Swing filter row for frame rates that rebuilds a MediaFilter optional float filter from five
 * controls whenever any of them fires. The rate combo holds ANY, then one entry per PRESETS value
 * in array order, then CUSTOM; choosing CUSTOM shows the hidden text field. update reads all
 * controls at once and either attaches a new filter or detaches when the custom text does not
 * parse.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ScanType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The browser's frame rate filter row: a match mode, any rate, a preset rate or a typed one, the
 * scan type and whether the rate is fixed or variable. Every change replaces the row's filter; a
 * custom rate with no number in the field removes it.
 */
@SuppressWarnings("serial")
public class FrameRateFilterPanel extends AttachablePanel {

	private static final FrameRate[] PRESETS = {FrameRate.FILM_FPS_23_976, FrameRate.FPS_24, FrameRate.FPS_25,
			FrameRate.FPS_29_97, FrameRate.FPS_30, FrameRate.FPS_48, FrameRate.FPS_50, FrameRate.FPS_59_94,
			FrameRate.FPS_60, FrameRate.FPS_100, FrameRate.FPS_120};

	private final JComboBox<NumericMatchMode> matchMode = new JComboBox<>(NumericMatchMode.values());
	private final JComboBox<FrameRateOption> rate = new JComboBox<>();
	private final JTextField customRate = new JTextField(5);
	private final JComboBox<ScanTypeOption> scanType = new JComboBox<>();
	private final JComboBox<FrameRateMode> rateMode = new JComboBox<>(FrameRateMode.values());

	public FrameRateFilterPanel(MediaFilter filter) {
		// The six column slots match the six components added below: label, match mode, rate,
		// custom field, scan type and rate mode.
		super(new MigLayout("insets 0", "[]10[]10[]10[]10[]10[]", ""), filter);
		add(new JLabel(Resources.getText("BrowsePanel.Filters.Framerate.Labels.Framerate")));
		matchMode.setSelectedItem(NumericMatchMode.IS);
		add(matchMode);

		rate.addItem(new FrameRateOption(FrameRateFilterType.ANY, null, null));
		for (FrameRate preset : PRESETS) {
			rate.addItem(new FrameRateOption(FrameRateFilterType.PRESET, preset, null));
		}
		rate.addItem(new FrameRateOption(FrameRateFilterType.CUSTOM, null, null));
		// Presets are shown with up to three decimals and no trailing zeros, so a rate of 25.0
		// shows as 25 and 29.97 as 29.97. ANY and CUSTOM show text looked up by their type name.
		DecimalFormat rateFormat = new DecimalFormat("0.###");
		rate.setRenderer(ListRenderers.withValueMapper(option -> option == null ? null
				: option.type == FrameRateFilterType.PRESET ? rateFormat.format(option.frameRate.doubleValue())
				: Resources.getText("BrowsePanel.Filters.Framerate." + option.type.name())));
		add(rate);
		customRate.setVisible(false);
		add(customRate);

		List<ScanTypeOption> scanTypes = new ArrayList<>();
		scanTypes.add(new ScanTypeOption(ScanTypeMode.ANY, null));
		scanTypes.add(new ScanTypeOption(ScanTypeMode.ALL_INTERLACED, null));
		for (ScanType type : ScanType.values()) {
			scanTypes.add(new ScanTypeOption(ScanTypeMode.SCAN_TYPE, type));
		}
		scanTypes.forEach(scanType::addItem);
		scanType.setRenderer(ListRenderers.withValueMapper(option -> option == null ? null
				: option.type == ScanTypeMode.SCAN_TYPE ? option.scanType
				: Resources.getText("BrowsePanel.Filters.Framerate.ScanType." + option.type.name())));
		add(scanType);
		add(rateMode);

		// Listeners are registered only after all items and the initial IS selection are in place.
		// Building the panel therefore fires no update, and no filter is attached until the first
		// change.
		matchMode.addActionListener(e -> update());
		rate.addActionListener(e -> {
			// Shows the custom field only for CUSTOM and revalidates so the layout makes room for
			// it, or closes the gap, before the filter is rebuilt.
			customRate.setVisible(selectedRate().type == FrameRateFilterType.CUSTOM);
			revalidate();
			update();
		});
		// A text field fires its action on Enter, so a typed rate takes effect only then.
		customRate.addActionListener(e -> update());
		scanType.addActionListener(e -> update());
		rateMode.addActionListener(e -> update());
	}

	private FrameRateOption selectedRate() {
		return (FrameRateOption) rate.getSelectedItem();
	}

	private void update() {
		Float custom = null;
		if (selectedRate().type == FrameRateFilterType.CUSTOM) {
			try {
				// Accepts a comma as decimal separator, so 29,97 becomes 29.97. Empty or
				// non-numeric text throws, and then the row's filter is removed rather than the
				// previous one being kept.
				custom = Float.valueOf(customRate.getText().trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				detach();
				return;
			}
		}
		attach(MediaFilter.newOptionalFloatFilter(selectedRate(), (ScanTypeOption) scanType.getSelectedItem(), custom,
				(NumericMatchMode) matchMode.getSelectedItem(), (FrameRateMode) rateMode.getSelectedItem()));
	}
}
