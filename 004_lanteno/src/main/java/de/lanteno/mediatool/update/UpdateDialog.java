/*
 * Modal, resizable dialog that offers a newer release together with its release notes and records
 * whether the user installs it, skips that version or postpones. OK sets INSTALL, the extra footer
 * button sets SKIP_VERSION, and Cancel leaves the choice null; getResult hands that value to the
 * caller. The release notes view renders an XHTML document with its own link handling, text
 * selection and copy. It also replaces the global text-area selection color, which dispose puts
 * back.
 */
package de.lanteno.mediatool.update;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.shortcuts.action.ActionMapBuilder;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonAlignment;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;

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

public class UpdateDialog extends ButtonDialog
{
	//
	// Fields
	//

	static final Logger LOG = LoggerFactory.getLogger(UpdateDialog.class);

	private final SwingApplication header;
	private final ReleaseNotes releaseNotes;

	/**
	 * The global selection color read in the constructor; dispose restores it because
	 * createReleaseNotesView overwrites the application-wide default.
	 */
	private final Object savedSelectionColor;

	/**
	 * Stays null when the dialog ends through Cancel or any other path that does not set it.
	 */
	private UpdateChoice choice = null;


	//
	// Constructors
	//

	UpdateDialog(Window parent, final SwingApplication header, final ReleaseNotes releaseNotes)
	{
		super(parent, Resources.getString("UpdateDialog.Update.Title"), Dialog.ModalityType.APPLICATION_MODAL,
				ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.RESIZABLE);

		this.header = header;
		this.releaseNotes = releaseNotes;

		// The width is eleven layout columns; the height starts at 700 and cannot shrink below
		// 500, both before DPI scaling.
		final int width = LayoutConstants.columnWidth(11);
		setMinimumSize(new Dimension(width, DpiScaler.scale(500)));
		setSize(width, DpiScaler.scale(700));

		setOkText(Resources.getString("UpdateDialog.Update.Actions.Install"));
		// Cancel is labelled as remind-me-later and leaves choice null.
		setCancelText(Resources.getString("UpdateDialog.Update.Actions.RemindMeLater"));

		final JButton skip = new JButton(Resources.getString("UpdateDialog.Update.Actions.Skip"));
		skip.setName("ok");
		// Skip records SKIP_VERSION and ends the dialog through finish, without going through
		// onOk.
		skip.addActionListener(e -> {
			focusTarget.requestFocusInWindow();
			choice = UpdateChoice.SKIP_VERSION;
			finish();
		});
		// The skip button is placed at the left of the footer, apart from OK and Cancel.
		addFooterComponent(skip, ButtonAlignment.LEFT);

		this.savedSelectionColor = UIManager.get("TextArea.selectionBackground");
	}


	//
	// Public Overrides
	//

	@Override
	protected void buildContent(final JPanel content)
	{
		final JLabel headline = new JLabel(Resources.getString("UpdateDialog.Update.Content.Headline"));
		headline.setFont(ThemeConstants.headlineFont);
		content.add(headline, "skip 3, span 8, growx, gapbottom " + DpiScaler.scale(10));

		// The text is filled with the offered version number and the version of the running
		// release.
		content.add(new JLabel(Resources.formatText("UpdateDialog.Update.Content.Text",
				releaseNotes.getVersion().getNumber(), header.getRelease().getVersion())), "newline, skip 3, span 8, growx");

		final JLabel releaseNoteLabel = new JLabel(Resources.getString("UpdateDialog.Update.Content.ReleaseNotes"));
		releaseNoteLabel.setFont(ThemeConstants.baseFont.deriveFont(Font.BOLD));
		content.add(releaseNoteLabel, "newline, skip 3, span 8, growx");

		// Only the release notes view grows vertically, so it takes up any extra height when the
		// dialog is resized.
		content.add(createReleaseNotesView(), "newline, skip 3, span 8, growx, growy, pushy");
	}


	protected JComponent createReleaseNotesView()
	{
		final XHTMLPanel xHTMLPanel = new XHTMLPanel();
		// The renderer's font scale follows the display scaling.
		xHTMLPanel.setFontScalingFactor(DpiScaler.scale(1.0f));

		/*
		Remove the default xhtml-renderer link listener; links are handled by our own listener below.
		 */
		for (final Object listener : xHTMLPanel.getMouseTrackingListeners())
		{
			// Only the renderer's LinkListener instances are removed; any other mouse tracking
			// listeners stay in place.
			if (listener instanceof LinkListener)
			{
				LOG.debug("Removing default link listener {}", listener);
				xHTMLPanel.removeMouseTrackingListener((LinkListener) listener);
			}
		}

		/*
		Custom handler for release notes links.
		 */
		xHTMLPanel.addMouseTrackingListener(new ReleaseNotesLinkListener(this));

		try
		{
			// Any exception while loading shows a short inline message instead, so the dialog
			// still opens.
			xHTMLPanel.setDocument(releaseNotes.getDocument());
		}
		catch (final Exception e)
		{
			LOG.warn("Error loading release notes", e);

			// The backslashes at the line ends of the text block join all its lines into a single
			// string.
			final String errorHtml = """
					<html><body style="padding: 1em;\
					            margin: 0;\
					            font-family: sans-serif;\
					            font-size: 13px;\
					            line-height: 130%;">\
					Release notes unavailable\
					</body></html>""";
			xHTMLPanel.setDocumentFromString(errorHtml, "", new XhtmlNamespaceHandler());
		}
		// Applied after either document, so the release notes and the error message both render
		// one step larger.
		xHTMLPanel.incrementFontSize();

		/*
		Replace the text selection color with a blue color. The original color is saved in the constructor and
		restored when this dialog is disposed.
		 */
		UIManager.put("TextArea.selectionBackground", new Color(0x3390FF));

		/*
		The following code adds text selection and a "Copy" action to the xhtml-renderer panel, so release notes can be copied from the panel.
		 */
		final SelectionHighlighter highlighter = new SelectionHighlighter();
		highlighter.install(xHTMLPanel);
		final SelectionHighlighter.CopyAction copyAction = new SelectionHighlighter.CopyAction();
		copyAction.install(highlighter);
		ActionMapBuilder.on(xHTMLPanel)
		                .bind("Copy", copyAction)
		                .install();

		final FSScrollPane scrollPane = new FSScrollPane(xHTMLPanel);
		// The vertical scroll bar is always shown and the horizontal one never.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		return scrollPane;
	}


	@Override
	protected void onOk()
	{
		// The choice is set before the base class handles OK.
		choice = UpdateChoice.INSTALL;
		super.onOk();
	}


	protected UpdateChoice getChoice()
	{
		return choice;
	}


	@Override
	public void dispose()
	{
		// The original color is put back before super.dispose, so text areas created afterwards no
		// longer get the blue selection color.
		UIManager.put("TextArea.selectionBackground", savedSelectionColor);
		super.dispose();
	}


	@Override
	protected Object getResult()
	{
		return getChoice();
	}
}
