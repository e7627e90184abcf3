/*
 * Action that passes the current file selection to the editing app provider's exportAll, with a
 * label chosen by platform. If exportAll throws IllegalArgumentException, the action logs the
 * whole selection, collects the selected items whose exists() is false and passes them to an
 * ErrorDialogs dialog. A ResourceException goes to the error dialog. Other exceptions are not
 * caught here.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.ResourceException;
import de.lanteno.content.FsNode;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.process.Platform;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowInFinderAction extends SelectionBoundAction<FsNode> {
	private static final Logger log = LoggerFactory.getLogger(ShowInFinderAction.class);

	private final EditingAppProvider fileService;
	
	@Inject
	public ShowInFinderAction(EditingAppProvider fileService, SelectionModel<FsNode> selectionSource, SwingApplication factory) {
		// On macOS the label comes from the ShowInFinder key. On every other platform it comes
		// from the ShowInExplorer key.
		super(Platform.isMacOs() ? Resources.getText("Actions.Files.ShowInFinder.Mnemonic") : Resources.getText("Actions.Files.ShowInExplorer.Mnemonic"), selectionSource, factory);
		this.fileService = fileService;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Sequence<FsNode> selection = model.selection();
		try {
			this.fileService.exportAll(selection);
		} catch(IllegalArgumentException ex) {
			log.warn("Selection contains items that don't exist: {}", selection, ex);
			// A parallel stream keeps only the items that do not exist. Collecting into a HashSet
			// drops duplicates.
			HashSet<FsNode> notFound = StreamSupport.stream(selection.spliterator(), true).filter(item -> !item.exists()).collect(Collectors.toCollection(HashSet::new));
			ErrorDialogs.<FsNode>confirmOverwrite(selectionProvider, EventWindows.getWindow(e), notFound, true);
		} catch(ResourceException ex) {
			ErrorDialogs.showError(selectionProvider, EventWindows.getWindow(e), ex);
		}
	}
}
