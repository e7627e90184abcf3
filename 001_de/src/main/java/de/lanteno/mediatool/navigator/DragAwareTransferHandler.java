/*
 * Drop handler for one navigator panel that reports every drop target as the panel's PanelType and
 * tells an optional DragListener when a drag enters, leaves or drops. Each drag callback runs the
 * FileDropHandler logic first and only then notifies the listener.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.scheduling.SchedulerService;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler for a panel that uses the panel type as drop target
 * and notifies a {@link DragListener} when a drag enters or leaves.
 * 
 *
 */
public class DragAwareTransferHandler extends FileDropHandler {
	private PanelType panelType;
	private DragListener dragListener;

	DragAwareTransferHandler(JComponent component,
			PanelType panelType, MountPointRegistry registry, IndexControl index, EventBus eventBus,
			SchedulerService scheduler, MediaMetadataCache metadataCache,
			DescriptiveMetadataStore metadataStore, LockFactory lockFactory,
			SwingApplication application, CustomConfigLoader configLoader,
			AppStore appStore) {
		super(component, registry, index, eventBus, scheduler, metadataCache,
				metadataStore, lockFactory, application, configLoader, appStore);
		this.panelType = panelType;
	}
	
	@Override
	protected Object resolveTarget(TransferHandler.TransferSupport support) {
		// The same PanelType is the target for external transfers and for local exports alike,
		// whatever the drop location.
		return panelType;
	}

	@Override
	protected Object resolveTarget(Object localExportable) {
		return panelType;
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent event) {
		super.dragEnter(event);
		// isAccepted is checked only after super.dragEnter has run, so onEnter fires only when
		// that check passes.
		if (isAccepted()) {
			if (dragListener != null) {
				dragListener.onEnter();
			}
		}
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		super.dragExit(dte);
		// Exit is sent without checking acceptance, so a listener may get onExit without a prior
		// onEnter.
		if (dragListener != null) {
			dragListener.onExit();
		}
	}
	
	@Override
	public void drop(DropTargetDropEvent event) {
		super.drop(event);
		// A drop ends the drag too, so the listener gets the same onExit as when the drag leaves.
		if (dragListener != null) {
			dragListener.onExit();
		}
	}

	/**
	 * The drag listener for updates
	 */
	public DragListener getDragListener() {
		return dragListener;
	}

	/**
	 * The drag listener for updates
	 */
	public void setDragListener(DragListener dragListener) {
		// Null removes the listener; each callback checks for null before notifying.
		this.dragListener = dragListener;
	}
}
