package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.transcoding.TranscodingDialog;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing2.Sequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Sorts the selection into transcodable and unsupported items on a background thread; for a
 * concatenation it checks that the items agree (validationLog) and merges their metadata. On the
 * event thread it then opens the transcoding dialog for the transcodable items.
 */
class TranscodeWorker extends SwingWorker<Void, Void> {
	final TranscodeActionImpl action;
	final Sequence<SourceItem> sources;
	final ProgressDialog monitor;
	final List futures;
	final List<SourceItem> sourceItems = new ArrayList<>();
	final List<RegularFile> unsupported = new ArrayList<>();
	final Map<SourceItem, DescriptiveMetaData> parameters = new HashMap<>();
	ValidationLog validationLog = new ValidationLog();

	TranscodeWorker(TranscodeActionImpl action, Sequence<SourceItem> sources, ProgressDialog monitor, List futures) {
		this.action = action;
		this.sources = sources;
		this.monitor = monitor;
		this.futures = futures;
	}

	@Override
	protected Void doInBackground() {
		for(SourceItem source : sources) {
			if(action.mediaFile.isTranscodable(source.getItem())) {
				sourceItems.add(source);
			} else {
				unsupported.add(source.getItem());
			}
			SwingUtilities.invokeLater(() -> monitor.increment(1));
		}
		if(action.actionHandler == OutputMode.CONCAT && sourceItems.size() >= 2) {
			validationLog = action.buildInhomogeneousReport(action.mediaFile.analyzeInputs(sourceItems));
			parameters.put(sourceItems.get(0), TranscodeActionImpl.mergeMetadata(sourceItems));
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void done() {
		monitor.finish();
		try {
			get();
		} catch(InterruptedException e) {
			return;
		} catch(ExecutionException e) {
			TranscodeActionImpl.log.warn("Transcoding preparation failed", e.getCause());
			return;
		}
		String title = Resources.getText("TranscodingAction.ProgressMonitor.Title");
		if(!unsupported.isEmpty()) {
			new UnsupportedFilesDialog(this, action.window, title, unsupported).showDialog();
		}
		if(sourceItems.isEmpty()) {
			return;
		}
		if(validationLog.hasErrors()) {
			new InhomogeneousItemsDialog(this, action.window, title, new ButtonType[] { ButtonType.OK_BUTTON }, false).showDialog();
			return;
		}
		if(validationLog.hasWarnings() && new InhomogeneousItemsDialog(this, action.window, title,
				new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON }, true).showDialog() != DialogResult.OK) {
			return;
		}
		// The transcoding dialog is built by a child injector with this worker's items, the action's
		// window, preset and settings (TranscodeActionModule); its OK submits the batch.
		TranscodingDialog dialog = action.errorFactory.getInjector().createChild(new TranscodeActionModule(this))
				.getInstance(TranscodingDialog.class);
		dialog.showDialog();
	}
}
