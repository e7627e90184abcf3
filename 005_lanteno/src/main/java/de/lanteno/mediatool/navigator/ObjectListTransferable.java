package de.lanteno.mediatool.navigator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.files.Entry;
import de.lanteno.files.functions.EntryFunctions;
import de.lanteno.swing.transfer.FileListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/**
 * Offers the entries as in-JVM objects, as a file list, and as a string.
 */
public class ObjectListTransferable extends FileListTransferable {

    // carries the entries themselves within the same JVM
    public static final DataFlavor objectFlavor =
            new DataFlavor(Entry.class,
                    "application/x-java-jvm-local-objectref");


    private List<? extends Entry> objects;

    public
    ObjectListTransferable(Iterable<? extends Entry> objects) {
        super(Iterables.transform(objects, EntryFunctions.toFile()));

        // The entries are copied into a list here, so later changes to the source do not alter
        // what is transferred.
        this.objects = Lists.newArrayList(objects);
    }

    public
    ObjectListTransferable(Entry objects) {
        super(EntryFunctions.fileOf(objects));

        this.objects = Lists.newArrayList(objects);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The object flavor is listed first, so in-application targets can take the entries
        // directly.
        return new DataFlavor[]{objectFlavor, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(objectFlavor) || super.isDataFlavorSupported(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        if (objectFlavor.equals(flavor)) {
            // Returns the entry list itself, with no conversion to files.
            return objects;
        } else {
            return super.getTransferData(flavor);
        }
    }
}
