/*
 * Lets the user pick or type the update feed URL in a modal dialog, offering preset feeds filled
 * in for the running OS. The constructor builds the list model and selects currentUrl.
 * populateContent wraps that model in an editable combo box, and resultValue returns the item
 * selected or typed when the dialog closes.
 */
package de.lanteno.mediatool.update;

import de.lanteno.process.Platform;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateUrlDialog extends UpdateDialogBase {

	/**
	 * Templates: {os} is replaced by the platform name and {-beta} is removed, so only the
	 * non-beta feeds are offered.
	 */
	private static final String[] updateUrls = new String[]{
		"https://updates.vendor.example/release/app{-beta}-{os}.rss",
		"https://staging.vendor.example/release/app{-beta}-{os}.rss",
		"http://localhost:8080/release/app{-beta}-{os}.rss"
	};

	private final SelectableListModel<String> urlChooser;

	public UpdateUrlDialog(Window parent, String currentUrl) {
		super(parent,
			"Change update url",
			Dialog.ModalityType.APPLICATION_MODAL,
			ButtonType.OK_BUTTON,
			ButtonType.CANCEL_BUTTON);

		int width = getPreferredHeight();
		setMinimumSize(new Dimension(width, DpiScaler.scale(150)));
		setSize(width, DpiScaler.scale(150));

		this.urlChooser = new SelectableListModel<>(Arrays.stream(updateUrls)
			.map(url -> url.replace("{os}", currentOsName()))
			.map(url -> url.replace("{-beta}", ""))
			.collect(Collectors.toList()));
		this.urlChooser.setSelectedItem(currentUrl);
	}

	@Override
	protected void populateContent(JPanel panel) {
		JLabel headlineLabel = new JLabel("Change update url");
		headlineLabel.setFont(ThemeConstants.FONT_LARGE);
		panel.add(headlineLabel, "span, growx, gapbottom " + DpiScaler.scale(5));

		JComboBox<String> urlChooserComponent = new JComboBox<>(urlChooser);
		// Editable so a URL outside the presets can be entered; the placeholder says an empty
		// entry means the default URL.
		urlChooserComponent.setEditable(true);
		ComboBoxSupport.setPlaceholder(urlChooserComponent, "Leave empty for default URL");
		panel.add(urlChooserComponent, "span, growx, pushy, ay top");
	}

	protected String getSelectedUrl() {
		return urlChooser.getSelectedItem();
	}

	/**
	 * Name used in the feed file name. On any other platform this throws inside the constructor,
	 * so the dialog cannot be created there.
	 */
	private String currentOsName() {
		if (Platform.isWindows()) {
			return "win";
		} else if (Platform.isMac()) {
			return "osx";
		} else if (Platform.isLinux()) {
			return "linux";
		} else {
			throw new UnsupportedOperationException("Unknown OS");
		}
	}

	@Override
	protected Object resultValue() {
		return getSelectedUrl();
	}
}
