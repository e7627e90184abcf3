/*
 * Dialog that shows the names of the given items, one per line, in a scrolling text area placed
 * between two localized messages.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.browser.action.UnsupportedFilesScanner;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class UnsupportedFilesDialog extends ButtonDialog<Void> {
	/**
	 * A raw list whose elements are named through Functions.nameFunction(); this is why
	 * buildContent suppresses unchecked warnings.
	 */
	final List items;
	final UnsupportedFilesScanner owner;

	public UnsupportedFilesDialog(UnsupportedFilesScanner owner, Window owner2, String title, List items) {
		super(owner2, title);
		this.owner = owner;
		this.items = items;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void buildContent(Container container) {
		container.setLayout(new MigLayout("fill"));
		
		container.add(new JLabel(Resources.getText("TranscodingAction.MessageDialogs.SomeFilesUnsupported.Message1")), "gapbottom 10, wrap");
		
		// Names are joined with the platform line separator: two items give name, separator, name,
		// and an empty list gives empty text.
		String mediaFileNames = Joiner.on(LineSeparators.lineSeparator())
				.join(Iterables.transform(items, Functions.nameFunction()));
		// The text area is at least 350 wide and between 120 and 350 high, so a long list scrolls
		// instead of stretching the dialog.
		container.add(new JScrollPane(TextComponents.newTextAreaWithText(mediaFileNames)), "wmin 350, hmin 120, hmax 350, gapbottom 10, wrap");
		
		container.add(new JLabel(Resources.getText("TranscodingAction.MessageDialogs.SomeFilesUnsupported.Message2")), "wrap");
	}
}
