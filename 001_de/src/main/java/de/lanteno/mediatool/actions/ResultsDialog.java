/*
 * Dialog that shows the statistics of a FileSystemStatsTask as text in a scroll pane filling the
 * dialog's centre.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.autocomplete.TextComponents;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

@SuppressWarnings(value = "Duplicates")
class ResultsDialog extends ButtonDialog<Void>
{
	final FileSystemStatsTask task;

	ResultsDialog(FileSystemStatsTask task, Window owner, String title, Dialog.ModalityType modalityType, ButtonType... buttonTypes)
	{
		super(owner, title, modalityType, buttonTypes);
		this.task = task;
	}

	@Override
	protected void buildContent(Container container)
	{
		container.setLayout(new BorderLayout());

		// The stats text is read once, while the content is built, so later changes to the stats
		// are not shown.
		JTextComponent textComponent = TextComponents.newConfigurableTextArea(
				task.stats.toString(),
				0,
				0,
				false,
				false);
		StyleClasses.addStyleClasses(textComponent, StyleClass.IS_DIALOG_ROOT_CONTENT);
		container.add(new JScrollPane(textComponent), BorderLayout.CENTER);
	}
}
