/*
 * Supplies drag data for the media panel. The transferable always carries a one-element list
 * holding the panel's current file, whichever component started the drag. Everything else is
 * inherited from MediaTransferHandler, configured with the services passed in.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.navigator.ObjectListTransferable;
import de.lanteno.mediatool.transfer.MediaTransferHandler;
import de.lanteno.content.RegularFile;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;

class FileTransferHandler extends MediaTransferHandler {

	final MediaPanel owner;

	FileTransferHandler(MediaPanel parent, SwingApplication application,
			ProviderRegistry providerRegistry, ApplicationContext applicationContext,
			MetadataCache metadataCache, MediaItemService mediaItemService) {
		super(application, providerRegistry, applicationContext, metadataCache, mediaItemService);
		this.owner = parent;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// The argument c is not used. The list is built from owner.currentItem at the moment the
		// drag starts.
		ArrayList<RegularFile> itemp = Lists.newArrayList(owner.currentItem);
		return new ObjectListTransferable<RegularFile>(itemp);
	}
}
