/*
 * An application-modal dialog that shows an icon, a bold headline and an HTML body with clickable
 * links, plus up to two buttons. Each button exists only if its DialogOption was given, and the
 * result is the CleanupAction array of the chosen option. Pressing OK, or cancel when a cancel
 * option exists, confirms the dialog with that option's actions. Cancel without an option plainly
 * cancels. Hover listeners show the tooltip of each button in the message area.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.util.WindowIcons;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXEditorPane;

public class OptionDialog extends ButtonDialog<CleanupAction[]> {

	private Icon icon;
	private String message;
	private String htmlBody;
	DialogOption okOption;
	DialogOption cancelOption;
	
	/**
	 * Null until a button with an option is pressed; resultValue returns it as the dialog result.
	 */
	protected CleanupAction[] selectedOptions;
	
	public OptionDialog(String title, Icon icon, String headline, String htmlBody, DialogOption okOption, DialogOption cancelOption) {
		// A missing option passes null instead of that button's type.
		super(null, title, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.SHORT_MESSAGE,
				okOption != null ? ButtonType.OK_BUTTON : null,
				cancelOption != null ? ButtonType.CANCEL_BUTTON : null);
		
		this.icon = icon;
		this.message = headline;
		this.htmlBody = htmlBody;
		this.okOption = okOption;
		this.cancelOption = cancelOption;
		
		WindowIcons.applyIcons(this);
		
		// Minimum width comes from spanWidthWithPadding(9); the height is 170 scaled for screen
		// DPI.
		setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(9), DpiScaler.scale(170)));		
		
		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);
	}

    @Override
	protected void buildContent(Container container) {
		container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(9)));
		
		// The icon spans 2 columns and 2 rows, to the left of the headline and body, which each
		// span 6 of the 9 columns.
		container.add(new JLabel(this.icon), "span 2, spany 2, ay center, ax center");

		JTextComponent msg = TextComponents.newSizedTextArea(this.message, 0, 0);
		msg.setFont(ThemeConstants.FONT_BOLD);
		container.add(msg, "span 6, growx, growy 0, gapbottom 5"); 
		
		JXEditorPane html = new JXEditorPane("text/html", UI.toLinkedHtml(htmlBody));
		html.setMaximumSize(new Dimension(LayoutConstants.spanWidth(6), 1000));
		html.setEditable(false);
		// Only ACTIVATED events, that is clicks, open links; hover events are ignored.
		html.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				new LinkOpenTask(this, e).execute();
			}
		});
		container.add(html, "newline, span 6, growx, growy 1"); 
		
		// Button labels are replaced only for the options that exist.
		if (this.okOption != null) {
			setOkText(this.okOption.label);
		}

		if (this.cancelOption != null) {
			setCancelText(this.cancelOption.label);
		}
	}	
	
	protected CleanupAction[] getSelectedOptions() {
		return this.selectedOptions;
	}

	@Override
	protected void onOk() {
		// With no OK option, selectedOptions keeps its current value, which is null unless
		// something set it.
		if (this.okOption != null) {
			selectedOptions = this.okOption.options;
		}

	    super.onOk();
	}

	@Override
	protected void onCancel() {
		if (this.cancelOption != null) {
			selectedOptions = this.cancelOption.options;
			confirm();
		} else {
			cancel();
		}
	}

    @Override
    protected void buildButtons(Container container) {
    	// The buttons are created by the super call, so listeners can only be attached afterwards.
    	super.buildButtons(container);
    	if (this.cancelOption != null) {
    		this.cancelButton.addMouseListener(new CancelHoverListener(this));
    	}

    	if (this.okOption != null) {
    		this.okButton.addMouseListener(new OkHoverListener(this));
    	}
    }

    @Override
	protected CleanupAction[] resultValue() {
		return getSelectedOptions();
	}
}
