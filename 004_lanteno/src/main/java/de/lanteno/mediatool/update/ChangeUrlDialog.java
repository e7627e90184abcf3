/*
 * Modal dialog for picking the update feed URL from a fixed list of templates or typing another
 * one; it returns the chosen text as its result. The constructor fills a list model, replacing the
 * platform placeholder in each template, and populateContent binds an editable combo box to that
 * model. resultValue reads whatever item the model holds when the dialog ends.
 */
package de.lanteno.mediatool.update;

import de.lanteno.process.Platform;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChangeUrlDialog extends UpdateDialogBase<String>
{
	//
	// Static
	//

	private static final String[] URLS = {
		"https://updates.vendor.example/release/app-{os}.rss",
		"https://staging.vendor.example/release/app-{os}.rss",
		"http://localhost:8080/release/kyno{-beta}-{os}.rss"
	};


	//
	// Fields
	//

	private final SelectableListModel<String> urlModel;


	//
	// Constructors
	//

	public ChangeUrlDialog(final Window parent, final String selected)
	{
		super(parent, "Change update url", Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType
				.CANCEL_BUTTON);

		final int width = getPreferredHeight();
		setMinimumSize(new Dimension(width, DpiScaler.scale(150)));
		setSize(width, DpiScaler.scale(150));

		// For example, on Windows each {os} becomes "win"; on an unrecognized operating system
		// platformName throws and the dialog cannot be built.
		urlModel = new SelectableListModel<>(Arrays.stream(URLS).map(s -> s.replace("{os}", platformName())).collect(
				Collectors.toList()));
		// The caller's current URL starts out selected.
		urlModel.setSelectedItem(selected);
	}


	//
	// Public Overrides
	//

	@Override
	protected void populateContent(final JPanel content)
	{
		final JLabel headline = new JLabel("Change update url");
		headline.setFont(ThemeConstants.FONT_LARGE);
		content.add(headline, "span, growx, gapbottom " + DpiScaler.scale(5));

		final JComboBox<String> box = new JComboBox<>(urlModel);
		// The combo box is editable, so a URL that is not in the list can be entered.
		box.setEditable(true);
		ComboBoxSupport.setPlaceholder(box, "Leave empty for default URL");
		content.add(box, "span, growx, pushy, ay top");
	}


	protected String getUrl()
	{
		return urlModel.getSelectedItem();
	}


	private String platformName()
	{
		if (Platform.isWindows())
		{
			return "win";
		}
		else if (Platform.isMac())
		{
			return "osx";
		}
		else if (Platform.isLinux())
		{
			return "linux";
		}

		// Windows, macOS and Linux are checked in that order; any other system is rejected.
		throw new UnsupportedOperationException("Unknown OS");
	}


	@Override
	protected String resultValue()
	{
		return getUrl();
	}
}
