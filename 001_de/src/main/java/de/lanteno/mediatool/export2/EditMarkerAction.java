package de.lanteno.mediatool.export2;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the {@link MarkerDialog} on a marker of the source and replaces the marker in the source's
 * descriptive metadata with the edited one, then writes it and publishes the change.
 */
public class EditMarkerAction extends BaseAction {

	static Logger LOG = LoggerFactory.getLogger(EditMarkerAction.class);

	final Marker marker;

	final TimeBase timeBase;

	final IoSource source;

	final MarkerContextInfo context;

	final DescriptiveMetadataStore metadataStore;

	final IndexControl index;

	final SwingApplication app;

	@Inject
	public EditMarkerAction(final String title, final Marker marker, final TimeBase timeBase, final IoSource source,
			final MarkerContextInfo context, final DescriptiveMetadataStore metadataStore, final IndexControl index,
			final SwingApplication app) {
		super(title);
		this.marker = marker;
		this.timeBase = timeBase;
		this.source = source;
		this.context = context;
		this.metadataStore = metadataStore;
		this.index = index;
		this.app = app;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Window window = EventWindows.windowOf(e);
		final MarkerBuilder edited = (MarkerBuilder) new MarkerDialog(window, (String) getValue(NAME),
				new MarkerBuilder(marker), timeBase, context, true).showForResult();
		// Cancel leaves the marker as it is.
		if (edited == null) {
			return;
		}
		final DescriptiveMetaData metadata = metadataStore.loadMetadataForContext(source);
		metadata.removeMarker(marker);
		metadata.addMarker(edited.build());
		try {
			metadataStore.saveMetadataForContext(source, metadata);
			if (source instanceof RegularFile) {
				TransferEvents.publishMetadataChanged(index, (RegularFile) source, LOG);
			}
		} catch (ResourceException ex) {
			ErrorDialogs.showError(app, window, "Error editing marker", ex);
		}
	}
}
