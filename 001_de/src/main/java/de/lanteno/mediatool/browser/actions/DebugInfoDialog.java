/*
 * Shows a dialog for one view item with its cached image, if there is one, above a scrolling text
 * area that holds the item's debug string. The single OK button is relabelled with the localized
 * close text.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class DebugInfoDialog extends ButtonDialog {
	private final ViewItem info;

	DebugInfoDialog(Window owner, ViewItem info) {
		super(owner, "Debug info " + info.getFileName(), ButtonType.OK_BUTTON);
		this.info = info;
		setOkText(Resources.getText("Actions.Close"));
	}

	@Override
	protected void buildContent(Container container) {
		// The layout is padded, fills horizontally and uses a row spec built with the argument 12.
		container.setLayout(new MigLayout(
				LayoutConstants.padded().fillX(),
				LayoutConstants.createRowsSpec(12)));
		BufferedImage img = info.getCachedImage();
		if(img != null) {
			// This is skipped when the item has no cached image, and the text area then starts at
			// the top. "wrap 20" leaves a 20-pixel gap below the image.
			container.add(new JLabel(new ImageIcon(img)), "span, growx, wrap 20");
		}
    	JTextComponent text = TextComponents.newConfigurableTextArea(info.toDebugString(), 0, 0, true, false);
    	// "h 400!" fixes the scroll pane at 400 pixels high, while it still grows across the
    	// width.
    	container.add(new JScrollPane(text), "span, grow, h 400!");
    }
}
