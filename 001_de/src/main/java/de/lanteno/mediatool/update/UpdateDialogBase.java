/*
 * Abstract base for the update dialogs that fixes their content layout. buildContent is final: it
 * sets a padded MigLayout on the container and puts the large app icon in a two-column cell on the
 * left. It then adds a growing content panel, which subclasses fill in populateContent. The
 * constructors only pass their arguments through to ButtonDialog.
 */
package de.lanteno.mediatool.update;

import de.lanteno.mediatool.AppIcon;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UpdateDialogBase<T> extends ButtonDialog<T> {

	/**
	 * Column count for the outer row spec, also used as the span in getPreferredHeight.
	 */
	protected static final int defaultGap = 9;

	private static final Logger logger = LoggerFactory.getLogger(UpdateDialogBase.class);

	public UpdateDialogBase() {
		super();
	}

	public UpdateDialogBase(Window window) {
		super(window);
	}

	public UpdateDialogBase(Window window, String title) {
		super(window, title);
	}

	public UpdateDialogBase(Window window, String title, ButtonType... buttonOptions) {
		super(window, title, buttonOptions);
	}

	public UpdateDialogBase(Window window, String title, Dialog.ModalityType modalityType) {
		super(window, title, modalityType);
	}

	public UpdateDialogBase(Window window, String title, Dialog.ModalityType modalityType,
			ButtonType... buttonOptions) {
		super(window, title, modalityType, buttonOptions);
	}

	/**
	 * Returns the preferred height of the dialog based on the layout constant.
	 */
	protected int getPreferredHeight() {
		// The height is derived from the width of defaultGap columns plus a scaled 20 px, so it
		// follows both the layout grid and the DPI.
		return LayoutConstants.spanWidthWithPadding(defaultGap) + DpiScaler.scale(20);
	}

	@Override
	protected final void buildContent(Container container) {
		// Insets are top, left, bottom and right: a scaled 30 and 20 vertically, and button
		// padding at the sides so the content lines up with the buttons.
		LayoutManager layout = new MigLayout(LayoutConstants.createPaddedLayout().insets("" + DpiScaler.scale(30),
				String.valueOf(LayoutConstants.BUTTON_PADDING), "" + DpiScaler.scale(20),
				String.valueOf(LayoutConstants.BUTTON_PADDING)), LayoutConstants.createRowsSpec(defaultGap));
		container.setLayout(layout);

		Icon mediatoolIcon = Resources.loadColoredIcon(AppIcon.APP_ICON.getLabel(), Size.XXX_LARGE, null);
		container.add(new JLabel(mediatoolIcon), "span 2, ay center, ax center");

		// The inner panel has its own 7-column spec; span lets it take the rest of the row beside
		// the icon, and ay top keeps short content at the top.
		JPanel contentPanel = new JPanel(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(7)));
		container.add(contentPanel, "span, growx, pushx, ay top");

		// Called last, once the panel is already attached to the container.
		populateContent(contentPanel);
	}

	protected abstract void populateContent(JPanel container);
}
