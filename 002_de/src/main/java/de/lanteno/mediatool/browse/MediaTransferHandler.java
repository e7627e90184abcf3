/*
 * Drag support for the browser: an export carries the media sources of the selected items, and a
 * completed move tells the media manager that the dragged paths were removed.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.mediatool.navigator.FileTransferable;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MediaTransferHandler extends ExportTransferHandler {
    private final BrowsePanel browser;
    private final MediaManager mediaTarget;
    private static final Logger LOG = LoggerFactory.getLogger(MediaTransferHandler.class);

    public MediaTransferHandler(BrowsePanel browser, MediaManager mediaTarget) {
        this.browser = browser;
        this.mediaTarget = mediaTarget;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List files = new ArrayList<>();
        for (ViewItem item : browser.selection()) {
            files.add(item.getMediaSource());
        }
        LOG.debug("creating transferable with {}", files);
        // Returning null for an empty selection means Swing starts no transfer.
        return files.isEmpty() ? null : new FileTransferable(files);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Only MOVE publishes removals; copy and link exports end here without effect.
        if (action == MOVE) {
            try {
                List draggedFiles = (List) data.getTransferData(FileTransferable.NODE_FLAVOR);
                mediaTarget.publishPathRemovals(draggedFiles);
            } catch (UnsupportedFlavorException ex) {
                LOG.error("unsupported flavor", ex);
            } catch (IOException ex) {
                LOG.error("unexpected io exception", ex);
            }
        }
    }
}
