/*
 * Dialog whose whole content is the index manager's tab component, placed at the center of a
 * gap-free BorderLayout. Its result type is SelectedTabSettings; owner, title, modality and
 * buttons come from the caller.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.debug.SelectedTabSettings;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

class ToolDialog extends ButtonDialog<SelectedTabSettings>
{
	final MediaTool tool;
	
	ToolDialog(MediaTool tool, Window owner, String title, Dialog.ModalityType modalityType, ButtonType... buttons)
	{
		super(owner, title, modalityType, buttons);
		this.tool = tool;
	}
	
	@Override protected void buildContent(Container content)
	{
		content.setLayout(new BorderLayout(0, 0));
		// A new tab component is created each time the content is built.
		content.add(tool.indexManager.createTabs().create(), BorderLayout.CENTER);		
	}

}
