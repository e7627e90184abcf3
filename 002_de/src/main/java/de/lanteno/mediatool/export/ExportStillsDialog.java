/*
 * Settings dialog for writing marker stills, built on the image transform dialog with the
 * marker-export and video variable contexts. On confirmation it stores the chosen settings
 * together with the current variable values. It then opens a progress dialog sized to the item
 * count and runs StillsExportWorker. That worker reads markerGroups, fileMapper and mediaLibrary,
 * plus the inherited items and selection, directly from this dialog.
 */
package de.lanteno.mediatool.export;

import com.google.common.collect.ImmutableSet;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.batchtransform.ImageTransformDialog;
import de.lanteno.mediatool.naming.NamingPreviewModelFactory;
import de.lanteno.mediatool.naming.Renamer;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;

public class ExportStillsDialog extends ImageTransformDialog {

	final SwingApplication jobRunner;
	private final AppStorage storageService;
	final MediaManager mediaLibrary;
	final Renamer fileMapper;
	/**
	 * Kept as passed in; the export worker walks it in order and steps through items by each
	 * group's marker count.
	 */
	final List<Pair<RegularFile, List<Marker2>>> markerGroups;

	public ExportStillsDialog(SwingApplication jobRunner, Window w, AppStorage storageService,
			MediaManager mediaLibrary, Renamer fileMapper, NamingPreviewModelFactory renameSupport,
			List<SourceItem> images, List<Pair<RegularFile, List<Marker2>>> markerGroups, Set<Resolution> sourceResolutions) {

		super(w, Resources.getString("SaveFrameDialog.Title"),
				Resources.getString("ExportMarkerAsStillsDialog.Buttons.OK"), storageService, renameSupport,
				ImmutableSet.of(Context.EXPORT_MARKERS_AS_STILLS, Context.VIDEO), images, sourceResolutions);

		this.jobRunner = jobRunner;
		this.storageService = storageService;
		this.mediaLibrary = mediaLibrary;
		this.fileMapper = fileMapper;
		this.markerGroups = markerGroups;

		// The drop-frame variable starts from the stored useDropFrame flag, so the last saved
		// choice is offered again.
		this.selection.setVariable(VariableDefinition.USE_DROP_FRAME,
				new SimpleBooleanProperty(storageService.getDataStore().getBoolean("useDropFrame")));
	}

	@Override
	protected void onOk() {

		super.onOk();

		StillFrameExportSettings s = this.controller.getExportSettings();
		// The selection's variable values are copied into the settings before saving, so they are
		// persisted with them.
		s.setVariableValues(this.selection.getValues());

		this.settingsStore.save(s, this.storageService.getDataStore());

		ProgressDialog p = new ProgressDialog(getOwner(), Resources.getString("ExportMarkerAsStillsDialog.ProgressMonitor.Title"));
		
		// One progress step per item, matching the worker, which publishes one file per written
		// still.
		p.setMaximum(this.items.size());
		p.setNote(Resources.getString("ExportMarkerAsStillsDialog.ProgressMonitor.Labels.Exporting"));
		p.show();

		new StillsExportWorker(this, s, p).execute();
	}
}
