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
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the {@link MarkerDialog} on a new marker or subclip for the source and adds the created
 * one to the source's descriptive metadata, then writes it and publishes the change. The player
 * hands in the title and the media duration; the metadata panel hands in the timecode context.
 */
public class CreateMarkerAction extends BaseAction {

	static Logger LOG = LoggerFactory.getLogger(CreateMarkerAction.class);

	final MarkerBuilder marker;

	final TimeBase timeBase;

	final IoSource source;

	final MarkerContextInfo context;

	final DescriptiveMetadataStore metadataStore;

	final IndexControl index;

	final SwingApplication app;

	@Inject
	public CreateMarkerAction(@Ignored final String title, final MarkerBuilder marker, final TimeBase timeBase,
			final IoSource source, @Ignored final MarkerContextInfo context, @Ignored final Long duration,
			final DescriptiveMetadataStore metadataStore, final IndexControl index, final SwingApplication app) {
		super(title != null ? title : Resources.getText(Marker.SUBCLIP_TYPE.equals(marker.getType())
				? "NewSubclipDialog.Title" : "NewMarkerDialog.Title"));
		this.marker = marker;
		this.timeBase = timeBase;
		this.source = source;
		// Without a context the timecode fields start at zero and run to the media's duration.
		this.context = context != null ? context : MarkerContextInfo.of(0, duration != null ? duration : 0);
		this.metadataStore = metadataStore;
		this.index = index;
		this.app = app;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Window window = EventWindows.windowOf(e);
		final MarkerBuilder created = (MarkerBuilder) new MarkerDialog(window, (String) getValue(NAME),
				marker.copy(), timeBase, context, true).showForResult();
		// Cancel adds nothing.
		if (created == null) {
			return;
		}
		final DescriptiveMetaData metadata = metadataStore.loadMetadataForContext(source);
		metadata.addMarker(created.build());
		try {
			metadataStore.saveMetadataForContext(source, metadata);
			if (source instanceof RegularFile) {
				TransferEvents.publishMetadataChanged(index, (RegularFile) source, LOG);
			}
		} catch (ResourceException ex) {
			ErrorDialogs.showError(app, window, "Error creating marker", ex);
		}
	}
}
