/*
 * Drop handler bound to one place kind: whatever is dragged over the component, both the drop
 * target and the target for any node are that place kind. Each drag event goes to
 * MediaTransferHandler first; afterwards an optional DragListener hears onEnter when the
 * superclass accepted the drag, and onExit when the drag leaves or is dropped.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.app.context.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.event.EventBus;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.settings.Settings;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class NavigatorDropHandler extends NavigatorDragSupport
{
	private PlaceKind placeKind;
	private DragListener listener;
	
	NavigatorDropHandler(JComponent component, PlaceKind placeKind, MountPointRegistry mountPointRegistry, 
		ProviderRegistry volumeManager, EventBus eventBus, Scheduler globalScheduler, MetadataCache metadataCache, 
		MediaItemService mediaItemService, Settings settings,
		SwingApplication application, ApplicationContext applicationContext, AppContext appContext)
	{
		super(component, mountPointRegistry, volumeManager, eventBus, globalScheduler, metadataCache, 
			mediaItemService, settings, application, applicationContext, appContext);
		this.placeKind = placeKind;
	}

	@Override
	protected Object getDropTarget(TransferHandler.TransferSupport support)
	{
		// The transfer support is ignored; the place kind is the only target.
		return this.placeKind;
	}

	@Override
	protected Object getTargetForNode(Object node)
	{
		return placeKind;
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		super.dragEnter(dtde);
		// super.dragEnter runs first so isDragAccepted reflects this drag; a rejected drag sends
		// no onEnter.
		if (this.isDragAccepted() && listener != null)
		{
			this.listener.onEnter();
		}
	}
	
	@Override
	public void dragExit(DropTargetEvent dte)
	{
		super.dragExit(dte);
		if (this.listener != null)
		{
			this.listener.onExit();
		}
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		// onExit follows every drop and every exit, accepted or not, so a listener may get onExit
		// without a preceding onEnter.
		super.drop(dtde);
		if (this.listener != null)
		{
			this.listener.onExit();
		}
	}

	public DragListener getListener()
	{
		return listener;
	}

	/**
	 * Null turns notifications off; the listener can be swapped at any time.
	 */
	public void setListener(DragListener listener)
	{
		this.listener = listener;
	}
}
