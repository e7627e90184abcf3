/*
 * Sends the main window's close request to the app's quit request instead of closing the window
 * directly.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter
{
	final MediaTool tool;
	
	WindowCloseHandler(MediaTool tool)
	{
		this.tool = tool;
	}
	
	@Override
	public void windowClosing(WindowEvent e) 
	{
		tool.requestQuit();
	} 
}
