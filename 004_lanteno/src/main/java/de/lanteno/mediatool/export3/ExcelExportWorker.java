/*
 * Runs a spreadsheet export on a background thread. doExport first configures the owner's item
 * formatter with the settings and the target file, then builds a processing task over the owner's
 * items and runs it, while a listener advances the progress dialog. When the task finishes, done()
 * runs on the event thread: it hides the dialog, reports any failure, and opens the file if the
 * owner's layoutFlag is set.
 */
package de.lanteno.mediatool.export3;

import com.google.common.collect.Lists;

import de.lanteno.media.components.color.Lut;
import de.lanteno.media.components.processing.ProcessingTaskBuilder;
import de.lanteno.media.components.excel.ExportSettings;
import de.lanteno.mediatool.ErrorHandler;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExcelExportWorker extends SwingWorker<Void,Void> {

	final ExportSettings settings;
	final File file;
	final boolean withProgress;
	/**
	 * The listeners update this dialog during the export, and they cancel this worker once the
	 * dialog reports a cancel.
	 */
	final ProgressDialog progress;
	final Window window;
	final ExportMarkerExcelAction owner;
	
	ExcelExportWorker(ExportMarkerExcelAction owner, ExportSettings settings, File file, boolean withProgress, ProgressDialog progress, Window window) {
		super();
		this.owner = owner;
		this.settings = settings;
		this.file = file;
		this.withProgress = withProgress;
		this.progress = progress;
		this.window = window;
	}
	
	@Override
	protected Void doInBackground() {
		return doExport();
	}
	
	@Override
	protected void done() {
		progress.hide();
		try {
			get();
			if (owner.layoutFlag) {
				owner.log.debug("opening {}", file);
				Desktop.getDesktop().open(file);
			}
		}
		catch (IOException | ExecutionException ex) {
			// Unwraps the ExecutionException so that the task's own cause is what gets shown.
			ErrorHandler.showError(owner.exportService, window, ex instanceof ExecutionException ? ex.getCause() : ex);
		}
		catch (InterruptedException | CancellationException ex) {
			owner.log.debug("Export canceled or interrupted: {}", ex);
		}
	}
	
	protected Void doExport() {
		owner.itemFormatter.configure(settings);
		owner.itemFormatter.setOutputFile(file);
		
		ProcessingTaskBuilder builder = owner.exportOptionsProvider.createBuilder(owner.itemFormatter)
			.withItems(Lists.newArrayList(owner.itemSource))
			.withLutsEnabled(true)
			.withCameraLut(Lut.empty())
			.withCreativeLut(Lut.empty());
		
		// With progress on, frames from the clip source are added and progress counts frames;
		// otherwise progress counts processed items.
		if (withProgress) {
			builder.withFrames(Lists.newArrayList(owner.clipSource)).withListener(new ExportProgressListener(this));
		}
		else {
			builder.withListener(new ExportStatusListener(this));
		}
		builder.build().run();
		
		return null;
	}

}
