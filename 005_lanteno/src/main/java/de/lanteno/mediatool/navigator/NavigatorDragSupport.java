/*
 * Transfer handler base for navigator components: it fixes the drag source actions, maps navigator
 * nodes to folders and reports the component it was built with as the target component. All
 * services go straight to MediaTransferHandler; subclasses supply the drop target.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.app.context.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.event.EventBus;
import de.lanteno.content.Folder;

import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.dnd.MediaTransferHandler;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.settings.Settings;

import java.awt.Component;
import java.awt.dnd.DnDConstants;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class NavigatorDragSupport extends MediaTransferHandler
{
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	private final JComponent component;
	
	NavigatorDragSupport(JComponent component, MountPointRegistry mountPointRegistry, 
		ProviderRegistry volumeManager, EventBus eventBus, Scheduler globalScheduler, MetadataCache metadataCache, 
		MediaItemService mediaItemService, Settings settings,
		SwingApplication application, ApplicationContext applicationContext, AppContext appContext)
	{
		super(application, mountPointRegistry, appContext, volumeManager, applicationContext, metadataCache, 
			mediaItemService, globalScheduler, eventBus, settings);
		this.component = component;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Drags started from the navigator may copy, move or link.
		return DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;
	}
	
	@Override
	protected Folder getDirectory(Object node)
	{
		// Nodes that are neither ViewFolder nor ViewVolume give null.
		Folder res = null;
		if (node instanceof ViewFolder)
		{
			ViewFolder vf = (ViewFolder)node;
			// ViewNode.getNode resolves the folder's path from the provider store's root
			// directory.
			res = vf.getNode();
		}
		else if (node instanceof ViewVolume)
		{
			ViewVolume vv = (ViewVolume)node;
			// A volume's path is the root, so its store's root directory is used directly.
			res = vv.getProvider().getStore().getRootDirectory();
		}
		return res;
	}

	@Override
	protected Component getTargetComponent()
	{
		return this.component;
	}
}
