/*
 * Confirmation dialog shown before exit while tasks are still active. Its content is one HTML
 * label with a bold task-count line, the exit question and an explanation of consequences.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

class ExitConfirmDialog extends ButtonDialog<Void>
{
	final int taskCount;
	final ExitHandler handler;
	
	ExitConfirmDialog(ExitHandler handler, Window owner, String title, int taskCount)
	{
		super(owner, title);
		this.handler = handler;
		this.taskCount = taskCount;
	}
	
	@Override protected void buildContent(Container content)
	{
		content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), 
				LayoutConstants.createRowsSpec(6)));
		

		JLabel info = new JLabel();
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<html>");
		// bold to draw attention
		buffer.append("<b>");
		// A count of 0 or 1 uses the singular text; a count of 3 fills the plural text's format
		// slot with 3.
		if (taskCount <= 1)
		{
			buffer.append(Resources.getText("ExitConfirmDialog.UnfinishedTaskText"));
		}
		else
		{
			buffer.append(String.format(Resources.getText("ExitConfirmDialog.UnfinishedTasksText"), taskCount));
		}
		buffer.append("</b>");
		// The dash joins the bold task line and the question on one line; the two line breaks then
		// set the explanation apart as its own paragraph.
		buffer.append(" - ");
		buffer.append(Resources.getText("ExitConfirmDialog.ExitQuestion"));
		buffer.append("<br>");
		buffer.append("<br>");
		buffer.append(Resources.getText("ExitConfirmDialog.ConsequencesExplanation"));
		buffer.append("</html>");
		
		info.setText(buffer.toString());
		
		content.add(info, "span");
	}
}
