/*
 * Modeless about box showing the application title, its version, a fixed text, a source-download
 * link button and a button for configuration details. The constructor keeps the version source and
 * settings in package-visible fields, which ConfigDetailsDialog later reads through
 * ConfigDetailsActionListener to build its report. layoutContent stacks the components in one
 * MigLayout column.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.storage.DataStore;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// NO_UCD (use private)
public class AboutDialog extends BaseDialog<Void> {
	
	private Logger log = LoggerFactory.getLogger(this.getClass().getName());
	
	SwingApplication versionInfo;
	final DataStore settings;
	
	public AboutDialog(final Window owner, SwingApplication versionInfo, final DataStore settings) {
		// The window title is the localized "AboutDialog.Title" text, a space, then
		// versionInfo.title(), so versionInfo must be non-null before super runs.
		super(owner, Resources.getString("AboutDialog.Title") + " " + versionInfo.title(), Dialog.ModalityType.MODELESS, DialogOption.OK_BUTTON);
		this.versionInfo = versionInfo;
		this.settings = settings;
		// The only dialog button is the OK button, relabeled with the localized close text.
		setOkText(Resources.getString("Actions.Close"));
	}
	
	@Override
	protected void layoutContent(final Container contentPane) {
		contentPane.setLayout(new MigLayout());
		
		{
			JLabel label = new JLabel("<html><font size=\"5\" face=\"bold\">" + versionInfo.title() + "</font></html>");
			// wrap() ends the row after each component, so everything added below forms a single
			// column.
			contentPane.add(label, new CC().alignY("top").wrap());
		}
		{
			String text = "<html><font size=\"3\">" + Resources.getString("AboutDialog.Version") + " " + versionInfo.createView() + "</font></html>";
			JLabel label = new JLabel(text);
			contentPane.add(label, new CC().alignY("top").wrap().gapBottom("5"));
		}
		{
			JLabel label = new JLabel(Resources.getString("AboutDialog.Text"));
			contentPane.add(label, new CC().wrap().gapBottom("5"));
		}
		{
			final String url = "https://downloads.example/dist/" + versionInfo.createView() + "/ffmpeg.tar.bz2";
			JButton button = new JButton("ffmpeg source");
			button.setFocusable(false);
			button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
			// Any failure is only logged as a warning and the user sees nothing. This covers a URI
			// that can't be parsed and a desktop that can't browse.
			button.addActionListener(event -> {
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (Exception e) {
					log.warn("Could not open parse and open link {}", url);
				}
			});
			contentPane.add(button, new CC().wrap().gapBottom("5"));
		}
		{
			JButton button = new JButton(Resources.getString("AboutDialog.Buttons.ConfigurationDetails"));
			button.addActionListener(new ConfigDetailsActionListener(this));
			contentPane.add(button, new CC().wrap());
		}
	}
}
