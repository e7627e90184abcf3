/*
 * Writes the dialog's chosen field values into each selected asset's descriptive metadata on a
 * background thread. doInBackground walks the selection, applies every CHANGE option and the tag
 * choice, hands each clip to the session and publishes the asset. process runs on the event
 * thread: it advances the progress count and writes metadata for the published assets. done closes
 * the progress dialog.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.app.ui.MediaSelection;
import de.lanteno.core.Asset;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.mm.MetadataWriter;
import de.lanteno.swing.ProgressDialog;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * {@link SwingWorker} that applies the user's editing choices.
 * 
 */
class EditWorker extends SwingWorker<Void, Asset> {
	
	/**
	 * Running total of published assets; it is changed only in process.
	 */
	private int processed = 0;
	
	final ProgressDialog progress;
	
	final EditMultipleDialog dialog;
	
	EditWorker(EditMultipleDialog owner, ProgressDialog updateDialog) {
		this.dialog = owner;
		this.progress = updateDialog;
	}

	protected Void applyChanges() {
		final MediaSelection<Asset> items = dialog.items;
		final MediaSession provider = dialog.provider;

		for (Asset item : items) {

			final DescriptiveMetaData clip = item.getComponent(DescriptiveMetaData.class);

			// Single-value fields change only under CHANGE; KEEP leaves the clip's value
			// untouched.
			if (dialog.titleOption.getChoice() == EditChoice.CHANGE) {
				clip.setTitle(dialog.titleOption.getNewValue());
			}

			if (dialog.descriptionOption.getChoice() == EditChoice.CHANGE) {
				clip.setDescription(dialog.descriptionOption.getNewValue());
			}
			if (dialog.ratingOption.getChoice() == EditChoice.CHANGE) {
				clip.setRating(dialog.ratingOption.getNewValue());
			}

			if (dialog.sceneOption.getChoice() == EditChoice.CHANGE) {
				clip.setScene(dialog.sceneOption.getNewValue());
			}
			if (dialog.shotOption.getChoice() == EditChoice.CHANGE) {
				clip.setShot(dialog.shotOption.getNewValue());
			}
			if (dialog.takeOption.getChoice() == EditChoice.CHANGE) {
				clip.setTake(dialog.takeOption.getNewValue());
			}
			if (dialog.angleOption.getChoice() == EditChoice.CHANGE) {
				clip.setAngle(dialog.angleOption.getNewValue());
			}
			if (dialog.reelOption.getChoice() == EditChoice.CHANGE) {
				clip.setReel(dialog.reelOption.getNewValue());
			}
			if (dialog.cameraOption.getChoice() == EditChoice.CHANGE) {
				clip.setCamera(dialog.cameraOption.getNewValue());
			}
			// ADD adds the pending tags to the existing ones, while REPLACE clears them first.
			// With existing {a} and pending {b}, ADD gives {a, b} and REPLACE gives {b}.
			if (dialog.tagsOption.getChoice() != EditChoice.KEEP) {
				if (dialog.tagsOption.getChoice() == EditChoice.REPLACE) {
					clip.clearTags();
				}
				dialog.metadataUpdate.getTags().forEach(clip::addTags);
			}

			// The clip is handed to the session before the asset is published, so process only
			// ever sees assets that are already updated.
			provider.updateClip(item, clip);
			publish(item);
		}

		return null;
	}
	
	@Override
	protected void process(List<Asset> chunks) {
		// publish may group several assets into one call, which is why the chunk size is added.
		// For example, chunks of 3 and then 2 set the progress to 3 and then 5.
		processed += chunks.size();
		progress.setProgress(processed);
		
		// write clips to items
		for (Asset item : chunks) {
			// Metadata writing happens here, on the event dispatch thread, not in doInBackground.
			MetadataWriter.write(dialog.context, item, dialog.logger);
		}
	}

	@Override
	protected void done() {
		// Runs after doInBackground ends, including when it ended with an exception.
		progress.finish();
	}
	
	@Override
	protected Void doInBackground() {
		return applyChanges();
	}
}
