package de.lanteno.mediatool;

import de.lanteno.swing2.QuitEvent;
import de.lanteno.swing2.QuitListener;
import de.lanteno.mediatool.integration.IntegrationsPresenterProvider;
import de.lanteno.mediatool.integration.PreferencesDialog;

class WindowOpener implements QuitListener
{		
	final MediaTool tool;
	PreferencesDialog window;
	
	WindowOpener(MediaTool tool)
	{
		this.tool = tool;
	} 
	
	/**
	 * Creates the dialog the first time it is needed and shows it.
	 */
	@Override public void onQuit(QuitEvent event)
	{
		tool.mainWindow.setVisible(true);
		if (window == null)
		{
			IntegrationsPresenterProvider provider = tool.getInjector().getInstance(IntegrationsPresenterProvider.class);
			window = provider.createPresenter().withWindow(tool.mainWindow).create();
			// reset window after it has been closed
			window.addWindowListener(new WindowClosedResetListener(this));
		}
		window.setVisible(true);
	}		
}
