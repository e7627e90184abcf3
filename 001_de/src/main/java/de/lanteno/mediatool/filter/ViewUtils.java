/*
 * Helpers that map ViewItem selections to their RegularFile details. disposeDetailViews closes the
 * browser's detail view when a closed node is the detailed file or one of its ancestors.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.TransformingSelection;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.SwingThreads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ViewUtils.class);

    public static SelectionModel<RegularFile> selectionSupplier(SelectionModel<ViewItem> viewItemSelectionModel) {
        // The returned model re-reads the ViewItem selection on every call, so it follows later
        // selection changes.
        return () -> new TransformingSelection<>(viewItemSelectionModel.selection(), ViewItem::getDetails);
    }

    public static Sequence<RegularFile> toSelection(Sequence<ViewItem> selection) {
        // Wraps the given sequence, mapping each item through getDetails.
        return new TransformingSelection<>(selection, ViewItem::getDetails);
    }

    public static void disposeDetailViews(BrowserView browserView, Iterable<? extends FsNode> closedNodes) {
        // Returns early at each missing link: no view, not in detail mode, no panel, no detail
        // item, or no file.
        if(browserView == null || browserView.getViewMode() != ViewMode.DETAIL) {
            return;
        }

        BrowsePanel browsePanel = browserView.getPanel();
        if(browsePanel == null) {
            return;
        }

        ViewItem viewItem = browsePanel.getDetailItem();
        if(viewItem == null) {
            return;
        }

        RegularFile detailedFile = viewItem.getDetails();
        if(detailedFile == null) {
            return;
        }

        for(FsNode closed : closedNodes) {
            // A match needs the same file system and either an equal path or an ancestor path. For
            // example, closing folder /a on the same file system as /a/b.mov disposes the view.
            if(detailedFile.getFileSystem().equals(closed.getFileSystem())) {
                if(closed.getPath().equals(detailedFile.getPath()) || closed.getPath().isAncestorOf(detailedFile.getPath())) {

                    try {
                        LOG.debug("Disposing detail view for item {} contained in {}", detailedFile, closed);
                        // invokeAndWait blocks the caller until the panel has switched back on the
                        // event thread. Any failure is logged and not rethrown.
                        SwingThreads.invokeAndWait(browsePanel::returnToDefaultIfDetail);
                    }
                    catch (Exception ex) {
                        LOG.warn("Error while trying to dispose detail view for item {}", detailedFile, ex);
                    }
                    // Stops after the first match, since the detail view has already been handled.
                    break;
                }
            }
        }
    }
}
