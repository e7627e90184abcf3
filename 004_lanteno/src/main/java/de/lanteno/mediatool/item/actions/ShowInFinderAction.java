/*
 * Reveals every selected node through FinderService. The label comes from the ShowInFinder
 * resource on macOS and the ShowInExplorer resource elsewhere. If revealAll throws
 * IllegalArgumentException, the selection is logged, the nodes that no longer exist are collected,
 * and they are passed to ErrorDialogs.confirmOverwrite with the flag true; an IOException is shown
 * as an error dialog.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.selection.MediaSelection;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.services.FinderService;
import de.lanteno.process.Platform;
import de.lanteno.content.FsNode;

import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowInFinderAction extends BaseAction<FsNode> {
    private static final Logger logger = LoggerFactory.getLogger(ShowInFinderAction.class);
    private final FinderService finder;

    @Inject
    public ShowInFinderAction(FinderService finder,
                              ActionDataSource<FsNode> selection,
                              SwingApplication errorReporter) {
        // The platform check runs once, when the action is built, so the label is fixed for the
        // action's lifetime.
        super(Platform.isMac() ? Resources.getString("Actions.Files.ShowInFinder.Mnemonic") :
                Resources.getString("Actions.Files.ShowInExplorer.Mnemonic"), selection, errorReporter);
        this.finder = finder;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MediaSelection<FsNode> selection = this.selectionSource.selection();
        try {
            finder.revealAll(selection);
        } catch (IllegalArgumentException iae) {
            logger.warn("Selection contains items that don't exist: {}", selection, iae);
            // A parallel stream keeps only nodes whose exists() is false; collecting into a
            // HashSet merges duplicates.
            final HashSet<FsNode> missingFiles =
                    StreamSupport.stream(selection.spliterator(), true)
                            .filter(item -> !item.exists())
                            .collect(Collectors.toCollection(HashSet::new));

            // The dialog is parented to the window of the triggering event.
            ErrorDialogs.confirmOverwrite(owner, EventWindows.getWindow(e), missingFiles, true);
        } catch (IOException ioe) {
            ErrorDialogs.showError(owner, EventWindows.getWindow(e), ioe);
        }
    }
}
