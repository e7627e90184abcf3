package de.lanteno.mediatool;

import de.lanteno.swing2.DefaultSelection;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Install an instance of this on the main window to ensure that
 * the active selection is displayed when the user activates the
 * main window again after it was deactivated.
 */
class WindowFocusSelectionListener implements WindowFocusListener
{
	final MediaTool tool;
	
	WindowFocusSelectionListener(MediaTool tool)
	{
		this.tool = tool;
	}
	
	/**
	 * Rebuilds the display from the browser panel's current selection every time the window gains
	 * focus.
	 */
	@Override public void windowGainedFocus(WindowEvent e)
	{
		BrowserView view = tool.getInstance(BrowserView.class);
		BrowsePanel panel = view.getPanel();
		// With no panel yet, an empty DefaultSelection is passed, so the view manager always gets
		// a non-null selection.
		tool.viewManager.setSelection(panel == null ? new DefaultSelection() : panel.selection());
	}
	
	@Override public void windowLostFocus(WindowEvent e) {}
}
