/*
 * Confirmation dialog for deletion, built by DeleteItemsAction. buildContent shows a label with
 * the item count, a scrollable list of the names of the nodes about to be deleted, and a notice
 * when some selected nodes will be skipped; the caller reads the OK or Cancel result.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.NameFunctions;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsNode;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.ContentDialog;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class DeleteConfirmDialog extends ContentDialog<Void> {

	final List<FsNode> items;
	final List<FsNode> ignored;
	final DeleteItemsAction action;

	DeleteConfirmDialog(DeleteItemsAction action, Window owner, String title, DialogOption[] options, List<FsNode> items, List<FsNode> ignored) {
		super(owner, title, options);
		this.items = items;
		this.ignored = ignored;
		this.action = action;
	}

	@Override
	protected void buildContent(Container container) {
		MigLayout layout = new MigLayout(Layouts.defaultLayout(), Layouts.columns(8));
		container.setLayout(layout);

		// The count goes into the localized text, so three deletable nodes produce the label
		// formatted with 3.
		JLabel label = new JLabel(Resources.getFormatted("DeleteItems.Dialog.Labels.ReallyDeleteFollowingItem", items.size()));
		container.add(label, new CC().wrap().span());

		// Names come from NameFunctions.entryName and are joined with the platform line separator,
		// so a.mov and b.wav appear as two lines.
		JTextComponent text = TextComponents.createTextArea(Joiner.on(LineSeparators.lineSeparator()).join(Iterables.transform(items, NameFunctions.entryName())));

		text.setForeground(Theme.OVERLAY_175);
		JScrollPane s = new JScrollPane(text);
		s.setBorder(BorderFactory.createEmptyBorder());
		// maxHeight 400 caps the list so a long selection scrolls instead of stretching the
		// dialog, and growX gives it the full width.
		container.add(s, new CC().span().growX().maxHeight("400").wrap());

		// Skipped nodes are not listed by name, only announced by this message.
		if (!ignored.isEmpty()) {
			addMessage(Resources.getMessage("DeleteItems.Dialog.Messages.SomeItemsWillNotBeDeleted"));
		}
	}
}
