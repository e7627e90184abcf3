/*
 * Wraps one or more RegularFile objects for Swing drag and drop and the clipboard. It offers them
 * in three flavors: a JVM-local object reference to the RegularFile list itself, plus the
 * file-list and string flavors that the superclass builds from the java.io files each resource is
 * converted to.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.swing.transfer.FileListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/**
 * Offers the RegularFile objects to receivers in the same JVM, plus the file-list and string
 * flavors from the superclass.
 */
public class FileTransferable extends FileListTransferable {

	public static final DataFlavor NODE_FLAVOR = new DataFlavor(RegularFile.class, "application/x-java-jvm-local-objectref");
	
	/**
	 * Copy of the RegularFile objects taken at construction, returned as is for NODE_FLAVOR
	 * requests.
	 */
	private List<? extends RegularFile> files2;
	
	public FileTransferable(Iterable<? extends RegularFile> files) {
		super(Iterables.transform(files, FileUtils.resourceToFile()));
		files2 = Lists.newArrayList(files);
	}
	
	public FileTransferable(RegularFile file) {
		super(FileUtils.fromResource(file));
		files2 = Lists.newArrayList(file);
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { NODE_FLAVOR, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(NODE_FLAVOR) || super.isDataFlavorSupported(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) {
		// NODE_FLAVOR is checked first; any other flavor, supported or not, is left to the
		// superclass.
		if (NODE_FLAVOR.equals(flavor)) {
			return files2;
		}
		
		return super.getTransferData(flavor);
	}
}
