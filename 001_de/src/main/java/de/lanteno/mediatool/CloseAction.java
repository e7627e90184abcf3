/*
 * Handles the close action per platform: on Windows it requests quitting the whole app, on Mac it
 * only hides the main window, elsewhere it does nothing.
 */
package de.lanteno.mediatool;

import de.lanteno.process.Platform;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction
{
	final MediaTool tool;
			
	CloseAction(MediaTool tool)
	{
		this.tool = tool;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) 
	{
		MediaTool.logger.debug("closing {}", tool.mainWindow);
		if (Platform.isWindows())
		{
			tool.requestQuit();
		}
		else if (Platform.isMac())
		{
			tool.mainWindow.setVisible(false);
		}
	}

}
