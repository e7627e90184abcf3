/*
 * Clipboard and drag content for a list of files, offered both as a Java file list and as text.
 * The files are copied into a new list on construction, so later changes to the caller's iterable
 * are not seen.
 */
package de.lanteno.swing.transfer;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.LineSeparators;
import de.lanteno.io.filevolume.FileFunctions;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

public class FileListTransferable implements Transferable {

    final List<File> files;

    public FileListTransferable(Iterable<File> files) {
        this.files = Lists.newArrayList(files);
    }

    public FileListTransferable(File file) {
        this.files = Lists.newArrayList(file);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The array order states preference: the file list comes before text.
        return new DataFlavor[]{DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.stringFlavor));
    }

    @Override
    @SneakyThrows
    public Object getTransferData(DataFlavor flavor) {
        if (DataFlavor.javaFileListFlavor.equals(flavor)) {
            return files;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            // One display string per file, joined with the separator from LineSeparators.
            return Joiner.on(LineSeparators.separator()).join(Iterables.transform(files, FileFunctions.toDisplayString()));
        }
        throw new UnsupportedFlavorException(flavor);
    }

}
