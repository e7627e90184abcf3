/*
 * Clipboard and drag payload for files, offered both as Java's file-list flavor and as plain text.
 * The file list is copied once, in the constructor. The text form is built anew on each request
 * from the files' absolute paths.
 */
package de.lanteno.swing.transfer;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.LineSeparators;
import de.lanteno.file.FileUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

public class FileListTransferable implements Transferable {

  final List<File> files;

  public FileListTransferable(Iterable<File> files) {
    // Copies the iterable, so later changes to the caller's collection do not affect the payload.
    this.files = Lists.newArrayList(files);
  }

  public FileListTransferable(File file) {
    this.files = Lists.newArrayList(file);
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.stringFlavor);
  }

  @Override
  @SneakyThrows
  public Object getTransferData(DataFlavor flavor) {
    if (DataFlavor.javaFileListFlavor.equals(flavor)) {
      // Hands out the internal list itself, so every receiver shares it.
      return files;
    }
    if (DataFlavor.stringFlavor.equals(flavor)) {
      // Text form: each file's absolute path, joined with LineSeparators.lineSeparator().
      return Joiner.on(LineSeparators.lineSeparator()).join(Iterables.transform(files, FileUtils.fileToAbsolutePath()));
    }
    throw new UnsupportedFlavorException(flavor);
  }
}
