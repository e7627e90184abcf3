/*
 * Modal dialog shown to a user whose update period has ended, telling them a newer version exists
 * and offering to buy updates. Its OK button is relabelled as buy and its Cancel button as
 * remind-me-later. The header base class calls fillPanel, which places a large headline above an
 * HTML-wrapped text. That text embeds the version's short string and the license expiry date.
 */
package de.lanteno.mediatool.update;

import de.lanteno.license.License;
import de.lanteno.mediatool.HeaderDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class BuyUpdateDialog extends HeaderDialog<Void> {

	private final VersionResource version;
	private final License license;
	/**
	 * ISO_LOCAL_DATE prints only year, month and day, and an Instant has no date fields, so
	 * fillPanel converts the expiry to a UTC OffsetDateTime before formatting.
	 */
	private final DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE;

	BuyUpdateDialog(Window parent, VersionResource version, License license) {
		super(parent, Resources.getText("BuyUpdatesDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
				ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
		this.version = version;
		this.license = license;

		// The width spans 11 layout columns plus padding and is also the minimum width, so the
		// dialog cannot shrink narrower than its grid; the height is a DPI-scaled 400.
		int width = LayoutConstants.spanWidthWithPadding(11);
		setMinimumSize(new Dimension(width, DpiScaler.scale(400)));
		setSize(width, DpiScaler.scale(400));
		setOkText(Resources.getText("BuyUpdatesDialog.Actions.Buy"));
		setCancelText(Resources.getText("BuyUpdatesDialog.Actions.RemindMeLater"));
	}

	@Override
	protected void fillPanel(JPanel layoutPanel) {
		JLabel labelHeader = new JLabel(Resources.getText("BuyUpdatesDialog.Content.Headline"));
		labelHeader.setFont(ThemeConstants.FONT_LARGE);
		layoutPanel.add(labelHeader, "skip 3, span 8, growx, gapbottom " + DpiScaler.scale(10));

		String versionText = Resources.formatText("BuyUpdatesDialog.Content.Text", version.getVersion().toShortString(), dateFormatter.format(license.getExpires().atOffset(ZoneOffset.UTC)));

		// Wrapping the text in html lets the JLabel break the long text over several lines within
		// its span.
		JLabel labelDescription = new JLabel("<html>" + versionText + "</html>");
		layoutPanel.add(labelDescription, "newline, skip 3, span 6, pushy, ay top");
	}
}
