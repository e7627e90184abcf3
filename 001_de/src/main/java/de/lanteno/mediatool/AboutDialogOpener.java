/*
 * Opens the About dialog from an about event and keeps one dialog instance until it is closed. A
 * close listener clears the cached field so the next event builds a fresh dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.AboutEvent;
import de.lanteno.swing2.AboutListener;

class AboutDialogOpener implements AboutListener
{
	AboutDialog dialog;
	final MediaTool tool;
	
	AboutDialogOpener(MediaTool tool)
	{
		this.tool = tool;
	}

	@Override
	public void onAbout(AboutEvent event)
	{
		tool.mainWindow.setVisible(true);
		// Only one About dialog exists while it is open; repeated events bring that same instance
		// back.
		if (dialog == null)
		{
			dialog = new AboutDialog(tool.mainWindow,
					tool,
					tool.settings.getSettings(),
					tool.catalog,
					tool.resourceFinder,
					tool.licenseManager,
					tool.featureSwitches);
			dialog.addWindowListener(new AboutDialogClosedResetListener(this));
		}
		// Packing before each show resizes the dialog to its current content.
		dialog.pack();
		dialog.setVisible(true);
	}

}
