/*
 * Swing action that starts exporting video marker positions as still images. It works on either
 * one file with an explicit marker list, or a selection of files from an injected selectable. At
 * least one of the two must be set: otherwise the action reports itself disabled and
 * actionPerformed fails its state check. actionPerformed shows a progress dialog and hands off to
 * MarkerCollectionWorker. That worker fills stillTargets, markers and markerGroups on this object,
 * then opens the export dialog with the injected services held here.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.injection.Provided;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.naming.NamingPreviewModelFactory;
import de.lanteno.mediatool.naming.Renamer;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class ExportStillsCommand extends AbstractAction implements ExportStillsAction, MarkerExportAction {

	@Inject
	AppStorage storageService;

	@Inject
	MediaManager mediaService;

	@Inject
	SwingApplication jobRunner;

	@Inject
	Renamer dialogService;

	@Inject
	NamingPreviewModelFactory preferences;

	final Window owner;
	/**
	 * Filled by MarkerCollectionWorker with one source item per marker, spanning the marker's
	 * start and end, in the same order as the markers in markerGroups.
	 */
	List<SourceItem> stillTargets;
	/**
	 * Per-file marker lists that the export worker walks in order. They are cleared at the start
	 * of each run so repeated invocations do not pile up groups.
	 */
	List<Pair<RegularFile, List<Marker2>>> markerGroups = new ArrayList<>();

	@Provided
	@DeprecatedMarker
	List<Marker2> markers;

	@Provided
	@DeprecatedMarker
	RegularFile item;

	@Provided
	@DeprecatedMarker
	private Selectable<RegularFile> itemSelection;

	public ExportStillsCommand(@DeprecatedMarker @Provided Window owner, @DeprecatedMarker @Provided String label) {

		super(label != null ? label : Resources.getString("Actions.Markers.ExportStills"));
		this.owner = owner;
	}

	@Override
	public boolean isEnabled() {
		return (item != null && markers != null && !markers.isEmpty()) || itemSelection != null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Preconditions.checkState((item != null && markers != null && !markers.isEmpty()) || itemSelection != null, "Either a selection of items or an item and a list of markers need to be specififed");

		markerGroups.clear();

		Window w = SwingEvents.findWindow(e);
		Set<Resolution> commonVideoResolution = new LinkedHashSet<>();

		// An explicit item takes precedence over the selectable and is wrapped as a one-element
		// selection.
		Selection<RegularFile> selection = item != null ? new ListSelection<RegularFile>(item) : itemSelection.selection();

		ProgressDialog progress = new ProgressDialog(w, "Analysis");

		// For a single file the maximum stays unset; the worker likewise advances progress only
		// when more than one file is selected.
		if (selection.size() > 1) {
			progress.setMaximum(selection.size());
		}

		progress.show();

		// Collection runs off the event thread, and the worker reads and writes this command's
		// fields directly.
		MarkerCollectionWorker worker = new MarkerCollectionWorker(this, commonVideoResolution, selection, progress, w);
		worker.execute();
	}
}
