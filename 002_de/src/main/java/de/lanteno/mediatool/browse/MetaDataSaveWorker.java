/*
 * Applies the multi-edit dialog's choices to each listed file on a background thread and reports
 * progress. doInBackground runs saveItems, which for each file adapts it to its metadata, copies
 * the value of each field whose option is CHANGE, handles tags, saves and publishes the file.
 * Published files reach process in batches on the event thread, which advances the progress dialog
 * by a running count and posts a modification event per file. done closes the progress dialog once
 * the background work has finished, whether or not it threw.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.swing.ProgressDialog;

import java.util.List;

import javax.swing.SwingWorker;

class MetaDataSaveWorker extends SwingWorker {
    final EditMultipleDialog source;
	final ProgressDialog progress;
	/**
	 * Running total of files passed to process; publish may merge several files into one call, so
	 * files are counted rather than calls.
	 */
	private int processed = 0;

    MetaDataSaveWorker(final EditMultipleDialog source, ProgressDialog progress) {
        this.source = source;
		this.progress = progress;
    }

    protected Void saveItems() {
        for (RegularFile mediaFile : source.items) {
            MediaItem metaData = mediaFile.adaptTo(MediaItem.class);

            if (source.titleField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setDescription(source.titleField
                        .getEditedValue());
            }
            if (source.descriptionField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setScene(source.descriptionField
                        .getEditedValue());
            }
            if (source.ratingField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setTitle(source.ratingField
                        .getEditedValue());
            }
            if (source.sceneField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setShot(source.sceneField
                        .getEditedValue());
            }
            if (source.shotField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setTake(source.shotField
                        .getEditedValue());
            }
            if (source.takeField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setAngle(source.takeField
                        .getEditedValue());
            }
            if (source.angleField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setCamera(source.angleField
                        .getEditedValue());
            }
            if (source.reelField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setNotes(source.reelField.getEditedValue());
            }
            if (source.cameraField.getSelectedOption() == EditOption.CHANGE) {
                metaData.setLocation(source.cameraField
                        .getEditedValue());
            }
            
            // KEEP leaves tags untouched; any other option adds every tag gathered by the dialog,
            // and REPLACE first calls unlock on the metadata.
            if (source.tagsField.getSelectedOption() != EditOption.KEEP) {
                if (source.tagsField.getSelectedOption() == EditOption.REPLACE) {
                    metaData.unlock();
                }
                for (CacheKey value : source.metaDataListener.getTags()) {
                    metaData.addTag(value);
                }
            }

            // Each file is saved on its own, so files finished before a failure keep their
            // changes.
            metaData.save();

			// Queued for process on the event thread; the progress dialog only moves after this.
			publish(mediaFile);
        }
        return null;
    }

	@Override
	protected void process(List list) {
		// For example, batches of 3 and then 2 files set the progress to 3 and then 5.
		processed += list.size();
		progress.setProgress(processed);
        for (RegularFile file : (List<RegularFile>)list) {
			MediaEventUtils
			.publishModification(source.mediaMonitor, file, source.log);
        }
	}

	@Override
	protected void done() {
		progress.finish();
	}

	@Override
	protected Object doInBackground() {
		return saveItems();
	}
}
