/*
 * Supplies the export data for drag and drop from the metadata panel: each export wraps the
 * owner's current media file in a one-element list and hands it over as a FileTransferable.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.mediatool.navigator.FileTransferable;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;

class ClipTransferHandler extends ExportTransferHandler {

	final AVMetaDataPanel owner;

	ClipTransferHandler(AVMetaDataPanel owner) {
		this.owner = owner;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		ArrayList<RegularFile> values = Lists.newArrayList(owner.mediaFile);
		return new FileTransferable(values);
	}
}
