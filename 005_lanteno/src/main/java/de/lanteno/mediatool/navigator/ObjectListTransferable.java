/*
 * Transfer payload for file-system nodes, offering them both as the list of nodes itself and,
 * through FileListTransferable, as files converted by FileUtils.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;

import de.lanteno.file.FileUtils;
import de.lanteno.swing.transfer.FileListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public class ObjectListTransferable extends FileListTransferable {

    // carries the entries themselves within the same JVM
    public static final DataFlavor objectFlavor =
            new DataFlavor(FsNode.class,
                    "application/x-java-jvm-local-objectref");


    /**
     * The list of nodes returned as-is for objectFlavor requests.
     */
    private List<? extends FsNode> objects;

    public
    ObjectListTransferable(Iterable<? extends FsNode> objects) {
        // The parent class receives the nodes mapped to files, while a separate list of the nodes
        // themselves is kept in objects.
        super(Iterables.transform(objects, FileUtils.resourceToFile()));

        this.objects = Lists.newArrayList(objects);
    }

    public
    ObjectListTransferable(FsNode objects) {
        super(FileUtils.fromResource(objects));

        this.objects = Lists.newArrayList(objects);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // objectFlavor is listed first, ahead of the file list and string flavors.
        return new DataFlavor[]{objectFlavor, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(objectFlavor) || super.isDataFlavorSupported(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        // Any flavor other than objectFlavor is handled by the parent class.
        if (objectFlavor.equals(flavor)) {
            return objects;
        } else {
            return super.getTransferData(flavor);
        }
    }
}
