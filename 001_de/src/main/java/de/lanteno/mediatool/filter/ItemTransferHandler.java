/*
 * Export transfer handler for the metadata panel. createTransferable ignores the component it is
 * given and wraps the panel's current metadataSource file in a NodeTransferable, so any transfer
 * from the panel carries exactly that one file. The application, index, config and metadata
 * services are passed straight to ExportTransferHandler.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.mediatool.navigator.NodeTransferable;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;

class ItemTransferHandler extends ExportTransferHandler {
    final AVMetaDataPanel panel;

    ItemTransferHandler(AVMetaDataPanel panel, SwingApplication application, IndexControl indexControl, CustomConfigLoader configLoader, MediaMetadataCache metadataCache, DescriptiveMetadataStore metadataStore) {
        super(application, indexControl, configLoader, metadataCache, metadataStore);
        this.panel = panel;
    }

    @Override
    public Transferable createTransferable(JComponent c) {
        // The list always has exactly one element, read from the panel when the transfer is
        // created.
        ArrayList filesToTransfer = Lists.newArrayList(new RegularFile[]{panel.metadataSource});
        return new NodeTransferable(filesToTransfer);
    }
}
