/*
 * Shows a dialog with a localized title and message and a single OK button that gets its own
 * localized label. An amber warning icon sits beside the message.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.LayoutConstraints;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.AbstractDialog;
import de.lanteno.swing.dialog.DialogButtons;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ShutdownDialog extends AbstractDialog<Void> {
	
	private final InetAddress address;

	public ShutdownDialog(final Window owner, final InetAddress address) {
		super(owner, Resources.getMessage("ShutdownDialog.Title"), DialogButtons.OK_BUTTON);
		this.address = address;
		setOkButtonText(Resources.getMessage("ShutdownDialog.Buttons.OK"));
	}

	@Override
	protected void layoutContent(Container container) {
		// Icon and text share one MigLayout row with insets of 8. The icon spans two cells and is
		// centred both ways; the text area spans five and grows horizontally.
		container.setLayout(new MigLayout(LayoutConstraints.defaultLayout(), LayoutConstraints.insets(8)));
		
		Icon lockIcon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.getName(), IconSize.XX_LARGE, Theme.AMBER);
		container.add(new JLabel(lockIcon), "span 2, ay center, ax center");
		container.add(TextComponents.createTextArea(Resources.getMessage("ShutdownDialog.Message"), 0, 4), "span 5, growx");
	}

}
