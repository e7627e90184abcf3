/*
 * Background worker that writes one frame to the file chosen in the save dialog. It builds a
 * pipeline from the export settings starting at the captured position, takes the first buffer, and
 * writes its bytes to the file; the buffer is released and the pipeline disposed whether or not
 * this succeeds. When the file did not exist before, its metadata is added to the player
 * afterwards. Errors reach done(), which shows them in an error dialog.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.content.StreamCopier;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.base.Disposables;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.stills.StillFrameExportSettings;

import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FrameExtractWorker extends SwingWorker<Void, Void> {

	final StillFrameExportSettings options;
	final TimeValue position;
	final boolean exists;
	final SaveFrameDialog dialog;


	FrameExtractWorker(
			SaveFrameDialog dialog,
			StillFrameExportSettings options,
			TimeValue position,
			boolean exists) {
		this.dialog = dialog;
		this.options = options;
		this.position = position;
		this.exists = exists;
	}


	protected Void extractFrame() throws Exception {
		
		VideoFramePipeline xPipeline = options.createExporter(
				dialog.owner.host.reset())
				.setClipStart(position)
				.build();
		
		MediaBuffer frame = null;

		try {
			// Only the first buffer the pipeline yields is written.
			frame = xPipeline.iterator().next();
			dialog.owner.logger.debug("Extracted frame {}", frame);

			final FileOutputStream out = new FileOutputStream(options.getFile());

			try {
				out.getChannel().write(frame.getBuffers());
			} finally {
				StreamCopier.closeQuietly(out);
			}
		} finally {
			// frame is still null here if building the iterator or next() threw.
			BufferReleaser.release(frame);
			Disposables.disposeQuietly(xPipeline);
		}

		// exists was captured before the worker started, so overwriting an existing file does not
		// add its metadata a second time.
		if (!exists) {
			dialog.owner.player.addMetadata(dialog.owner.player.findMetadataByFile(options.getFile()));
		}

		return null;
	}


	@Override
	protected Void doInBackground() throws Exception {
		return extractFrame();
	}


	@Override
	protected void done() {
		// get() rethrows a failure of doInBackground wrapped in ExecutionException, and its cause
		// is what the dialog shows; an interruption is ignored.
		try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			ErrorDialogs.showError(dialog.owner.exporter, null, ex.getCause());
		}
	}

}
