/*
 * Drag-and-drop support for the browser. When a drag starts, it packs the controller's selected
 * resources into a ResourceTransferable, replacing a primary essence of an expandable container
 * with every resource of its essence group. For a drop, it resolves the target from the current
 * navigator folder place through the library. Most injected services go straight to
 * DropImportHandler.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.events.EventBus;
import de.lanteno.app.features.FeatureChecker;
import de.lanteno.base.Pair;
import de.lanteno.environment.Environment;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.container.EssenceGroup;
import de.lanteno.media.components.container.EssenceType;
import de.lanteno.media.components.container.MediaContainer;
import de.lanteno.media.components.container.MediaStartup;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.data.LibraryLocation;
import de.lanteno.mediatool.data.ResourceTransferable;
import de.lanteno.mediatool.dnd.DropImportHandler;
import de.lanteno.mediatool.places.NavigatorFolderPlace;
import de.lanteno.mediatool.services.Library;
import de.lanteno.content.Adaptable;
import de.lanteno.content.Folder;
import de.lanteno.scheduling.TaskScheduler;
import de.lanteno.shell.places.PanelFactory;
import de.lanteno.shell.places.Place;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FilterTransferHandler extends DropImportHandler {

	private static final Logger log = LoggerFactory.getLogger(FilterTransferHandler.class);
	
	private final BrowseController model;
	/**
	 * Used here only for container detection; the same instance is also passed to the superclass.
	 */
	private final MetaDataCache player;
	private final PanelFactory dropSource;
	private final Library library;

	@Inject
	public FilterTransferHandler(BrowseController model, SwingApplication actions, MediaInfoProvider mip, FeatureChecker fc, IndexControl vs, 
		CustomConfigLoader configuration, MetaDataCache player, DescriptiveMetadataStore playback, TaskScheduler sc, EventBus bus, Environment ll, PanelFactory dropSource, Library lib) {
		
		super(actions, mip, fc, vs, configuration, player, playback, sc, bus, ll);
		this.model = model;
		this.player = player;
		this.dropSource = dropSource;
		this.library = lib;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// Can gain several resources per selected item when an essence group is expanded.
		List<Adaptable> finalSelection = new ArrayList<>();
		List<ViewItem> selection = model.selection();
		for (ViewItem entry : selection) {
			final Adaptable item = entry.getResource();
			boolean addOriginal = true;
			try {
				// A failure here is caught below, so that item is logged and still transferred as
				// itself instead of aborting the whole drag.
				MediaContainer mc = player.detectContainer(item, true, false);
				if (mc != null && MediaStartup.EXPANDABLE_TYPES.contains(mc.getType())) {
					Pair<EssenceType, EssenceGroup> essence = mc.getEssence(item);
					// Only the primary essence expands: a selected primary item of an expandable
					// container is replaced by all resources in its group. Other essences, and
					// items in containers that cannot be expanded, are transferred as themselves.
					if (essence != null && essence.a == EssenceType.PRIMARY_ESSENCE) {
						finalSelection.addAll(((EssenceGroup) essence.b).getResources());
						addOriginal = false;
					}
				}
			} catch (Exception e) {
				log.warn("Media container detection failed for item");
			}
			if (addOriginal) {
				finalSelection.add(item);
			}
		}
		
		log.debug("creating transferable with {}", finalSelection);
		// With nothing selected, null is returned, which Swing's TransferHandler treats as nothing
		// to export.
		if (finalSelection.isEmpty()) {
			return null;
		} else {
			return new ResourceTransferable(finalSelection);
		}
	}


	@Override
	protected Component getDropComponent() {
		return model.getComponent();
	}

	@Override
	protected Object resolveTarget(TransferHandler.TransferSupport support) {
		// The target comes from the place currently shown by the panel factory, not from the drop
		// location in support. Only a navigator folder place whose path maps to a library location
		// yields a target; every other case gives null.
		Place sourcePlace = dropSource.getCurrentPlace();
		if (sourcePlace instanceof NavigatorFolderPlace) {
			final String path = ((NavigatorFolderPlace) sourcePlace).getPath();
			if (path != null) {
				LibraryLocation loc = library.findByPath(path);
				if (loc != null) {
					return loc.getTarget();
				}
			}
		}
		return null;
	}

	@Override
	protected Object resolveDefaultTarget(Object target) {
	// No fallback target is offered.
	return null;
	}

	@Override
	protected Folder getFolder(Object target) {
		// Any target that is not a Folder yields null.
		if (target instanceof Folder) {
			return (Folder) target;
		} else {
			return null;
		}
	}
}
