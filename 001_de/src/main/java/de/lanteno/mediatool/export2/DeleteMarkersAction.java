package de.lanteno.mediatool.export2;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the selected markers from the source's descriptive metadata, writes it and publishes
 * the change.
 */
public class DeleteMarkersAction extends BaseAction {

	static Logger LOG = LoggerFactory.getLogger(DeleteMarkersAction.class);

	final IoSource source;

	final SelectionModel<Marker> selection;

	final DescriptiveMetadataStore metadataStore;

	final IndexControl index;

	final SwingApplication app;

	@Inject
	public DeleteMarkersAction(final IoSource source, final SelectionModel<Marker> selection,
			final DescriptiveMetadataStore metadataStore, final IndexControl index, final SwingApplication app) {
		super(Resources.getText("MetaDataPanel.Tabs.Descriptive.Markers.ContextMenue.Delete"));
		this.source = source;
		this.selection = selection;
		this.metadataStore = metadataStore;
		this.index = index;
		this.app = app;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final DescriptiveMetaData metadata = metadataStore.loadMetadataForContext(source);
		// All selected markers are removed in memory first, then written once.
		for (final Marker marker : selection.selection()) {
			metadata.removeMarker(marker);
		}
		try {
			metadataStore.saveMetadataForContext(source, metadata);
			if (source instanceof RegularFile) {
				TransferEvents.publishMetadataChanged(index, (RegularFile) source, LOG);
			}
		} catch (ResourceException ex) {
			ErrorDialogs.showError(app, EventWindows.windowFor(e), "Error removing markers", ex);
		}
	}
}
