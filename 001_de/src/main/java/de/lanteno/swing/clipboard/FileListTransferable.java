/*
 * Wraps a fixed list of files as clipboard or drag data in two flavors: the file list itself, or
 * text made by mapping each file through FileUtils.fileToAbsolutePath() and joining the results
 * with LineSeparators.lineSeparator(). Both constructors copy their input into a new list, so
 * later changes to the caller's iterable do not show up here.
 */
package de.lanteno.swing.clipboard;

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

	/**
	 * Returned as is for the file-list flavor, so a receiver gets this same list instance.
	 */
	final List<File> files;

	public FileListTransferable(Iterable<File> files) {
		this.files = Lists.newArrayList(files);
	}
	public FileListTransferable(File f) {
		this.files = Lists.newArrayList(f);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The file-list flavor comes first, ahead of plain text.
		return new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(DataFlavor.stringFlavor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	@SneakyThrows
	public Object getTransferData(DataFlavor flavor) {
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			return files;
		} else if (DataFlavor.stringFlavor.equals(flavor)) {
			// Files a and b give a's path, the separator, then b's path; an empty list gives an
			// empty string.
			return Joiner.on(LineSeparators.lineSeparator()).join(
					Iterables.transform(files, FileUtils.fileToAbsolutePath()));
		}
		// @SneakyThrows lets this checked exception leave without a throws clause; every flavor
		// other than the two above ends here.
		throw new UnsupportedFlavorException(flavor);
	}

}
