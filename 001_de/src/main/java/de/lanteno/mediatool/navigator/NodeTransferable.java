/*
 * Packages file-system nodes for drag and clipboard transfer. The superclass carries them as
 * files, while objectFlavor also hands the node list itself to receivers in the same JVM.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.swing.clipboard.FileListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public class NodeTransferable extends FileListTransferable {

    public static final DataFlavor objectFlavor
            = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", null);

    private List<? extends FsNode> items;

    public NodeTransferable(Iterable<? extends FsNode> medias) {
        super(Iterables.transform(medias, FileUtils.resourceToFile()));
        // Lists.newArrayList copies the nodes, so the object flavour returns this snapshot.
        this.items = Lists.newArrayList(medias);
    }

    public NodeTransferable(FsNode media) {
        super(FileUtils.fromResource(media));
        this.items = Lists.newArrayList(media);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The object flavour is listed first, ahead of the file list and string flavours.
        return new DataFlavor[]{objectFlavor, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        boolean equals = flavor.equals(objectFlavor);
        return equals || super.isDataFlavorSupported(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        if (objectFlavor.equals(flavor)) {
            // Returns the stored list itself, so receivers in the same JVM share it.
            return items;
        }

        return super.getTransferData(flavor);
    }
}
