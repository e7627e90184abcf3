/*
 * Reveals the cache folder of the first selected node through FinderService. If the folder does
 * not exist, it shows an information message naming the node; an IOException from the lookup or
 * the reveal is shown as an error dialog.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.services.FinderService;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import javax.swing.JOptionPane;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowCacheDirAction extends AbstractAction implements CacheDirAction {
	private final ActionDataSource<FsNode> selection;
	private final MetaDataCache cacheDirService;
	private final FinderService finder;
	private final SwingApplication errorReporter;

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	@Inject
	public ShowCacheDirAction(ActionDataSource<FsNode> selection,
			MetaDataCache cacheDirService,
			FinderService finder,
			SwingApplication errorReporter) {
		super("Show Cache Dir in Finder");
		this.selection = selection;
		this.cacheDirService = cacheDirService;
		this.finder = finder;
		this.errorReporter = errorReporter;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only the first selected node is used, even when several are selected.
			FsNode entry = selection.selection().first();
			Folder location = cacheDirService.getCacheDir(entry);
			// The folder object is checked before revealing it; a missing folder gives a message,
			// not a reveal.
			if (location.exists()) {
				finder.reveal(location);
			} else {
				JOptionPane.showMessageDialog(EventWindows.getWindow(e),
						"No cache dir found for " + entry.getName(), "No cache dir",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException ex) {
			// The error dialog uses the window the triggering event came from as its parent.
			ErrorDialogs.showError(errorReporter, EventWindows.getWindow(e), ex);
		}
	}
}
