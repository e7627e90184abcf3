/*
 * Shows a modal dialog announcing an available update with its release notes and three choices,
 * then reports the choice as an UpdateAction through resultValue. Install goes through onOk and
 * skip goes through its own button, and each sets selectedAction before the dialog closes.
 * Remind-me-later is the cancel button and leaves the action null. The release notes are rendered
 * as XHTML, send links to the system browser and have a Copy context menu. They also set a global
 * selection color, which dispose restores from the value captured in the constructor.
 */
package de.lanteno.mediatool.update;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.HeaderDialog;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.ui.action.ContextMenuBuilder;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.LinkListener;
import org.xhtmlrenderer.swing.SelectionHighlighter;

public class UpdateAvailableDialog extends HeaderDialog {

	/**
	 * Package-visible so ReleaseNotesLinkListener can log through it.
	 */
	static final Logger log = LoggerFactory.getLogger(UpdateAvailableDialog.class);

	private final SwingApplication product;
	private final UpdateInfo updateInfo;

	/**
	 * Captured in the constructor, before createReleaseNotesPane overwrites the global key, so
	 * dispose can put the old value back.
	 */
	private final Object previousSelectionBackground;

	/**
	 * Stays null when the dialog is cancelled, and resultValue then returns null.
	 */
	private UpdateAction selectedAction = null;

	UpdateAvailableDialog(Window parent, SwingApplication product, UpdateInfo updateInfo) {
		super(parent,
			Resources.getText("UpdateDialog.Update.Title"),
			Dialog.ModalityType.APPLICATION_MODAL,
			ButtonType.OK_BUTTON,
			ButtonType.CANCEL_BUTTON,
			ButtonType.RESIZABLE);
		this.product = product;
		this.updateInfo = updateInfo;

		// Each row in fillPanel skips 3 layout cells and spans 8, which fills the 11 spans this
		// width is computed from.
		int width = LayoutConstants.spanWidthWithPadding(11);
		setMinimumSize(new Dimension(width, DpiScaler.scale(500)));
		setSize(width, DpiScaler.scale(700));

		setOkText(Resources.getText("UpdateDialog.Update.Actions.Install"));
		setCancelText(Resources.getText("UpdateDialog.Update.Actions.RemindMeLater"));

		JButton skipVersionButton = new JButton(Resources.getText("UpdateDialog.Update.Actions.Skip"));
		skipVersionButton.setName("ok");
		skipVersionButton.addActionListener(e -> {
			skipVersionButton.requestFocusInWindow();
			// The action is set before confirm() so resultValue() reports SKIP_VERSION.
			this.selectedAction = UpdateAction.SKIP_VERSION;
			confirm();
		});
		addComponent(skipVersionButton, ButtonPosition.LEFT);

		this.previousSelectionBackground = UIManager.get("TextArea.selectionBackground");
	}


	@Override
	protected void fillPanel(JPanel panel) {
		JLabel headlineLabel = new JLabel(Resources.getText("UpdateDialog.Update.Content.Headline"));
		headlineLabel.setFont(ThemeConstants.FONT_LARGE);
		panel.add(headlineLabel, "skip " + 3 + ", span " + 8 + ", growx, gapbottom " + DpiScaler.scale(10));

		panel.add(new JLabel(Resources.formatText("UpdateDialog.Update.Content.Text",
				updateInfo.getShortVersion().getShortVersionString(),
				product.createWindow().toShortString())),
			"newline, skip " + 3 + ", span " + 8 + ", growx");

		JLabel releaseNotesLabel = new JLabel(Resources.getText("UpdateDialog.Update.Content.ReleaseNotes"));
		releaseNotesLabel.setFont(ThemeConstants.FONT_REGULAR.deriveFont(Font.BOLD));
		panel.add(releaseNotesLabel, "newline, skip " + 3 + ", span " + 8 + ", growx");

		JComponent tab = createReleaseNotesPane();

		panel.add(tab, "newline, skip " + 3 + ", span " + 8 + ", growx, growy, pushy");
	}

	protected JComponent createReleaseNotesPane() {
		final XHTMLPanel component = new XHTMLPanel();
		component.setFontScalingFactor(DpiScaler.scale(1.0f));

		// Replace the default link handling with one that opens links in the system browser
		for (Object listener : component.getMouseTrackingListeners()) {
			// Only LinkListener instances are removed; the panel's other mouse tracking listeners
			// stay installed.
			if (listener instanceof LinkListener) {
				log.debug("Removing default link listener {}", listener);
				component.removeMouseTrackingListener((LinkListener) listener);
			}
		}

		// Added after the removal loop, so the loop cannot remove this listener.
		component.addMouseTrackingListener(new ReleaseNotesLinkListener(this));

		// Any failure while loading the notes, such as an unreachable link, falls back to a short
		// inline page so the dialog still opens.
		try {
			component.setDocument(updateInfo.getReleaseNotesLink());
		} catch (Exception e) {
			log.warn("Error loading release notes", e);
			component.setDocumentFromString(
				"<html><body style=\""
					+ "padding: 1em;"
					+ "            margin: 0;"
					+ "            font-family: sans-serif;"
					+ "            font-size: 13px;"
					+ "            line-height: 130%;"
					+ "\">"
					+ "Release notes unavailable"
					+ "</body></html>", "",
				new XhtmlNamespaceHandler());
		}

		// Runs after either document is set, so the fallback page is enlarged too.
		component.incrementFontSize();

		// Selection color for the release notes; the previous value is restored in dispose()
		UIManager.put("TextArea.selectionBackground", new Color(0x3390ff));

		// The highlighter enables selecting text with the mouse, and its CopyAction backs the
		// single Copy entry of the context menu.
		SelectionHighlighter highlighter = new SelectionHighlighter();
		highlighter.install(component);
		SelectionHighlighter.CopyAction copyAction = new SelectionHighlighter.CopyAction(highlighter);
		ContextMenuBuilder.forComponent(component)
			.addItem("Copy", copyAction)
			.build();

		// The vertical bar is always shown and no horizontal bar is shown.
		FSScrollPane scroller = new FSScrollPane(component);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		return scroller;
	}

	@Override
	protected void onOk() {
		// INSTALL is stored before the base class closes the dialog, so resultValue reads it
		// afterwards.
		this.selectedAction = UpdateAction.INSTALL;
		super.onOk();
	}

	protected UpdateAction getSelectedAction() {
		return selectedAction;
	}

	@Override
	public void dispose() {
		// Resets the global selection color for other text areas before the window is released.
		UIManager.put("TextArea.selectionBackground", previousSelectionBackground);
		super.dispose();
	}

	@Override
	protected Object resultValue() {
		return getSelectedAction();
	}
}
