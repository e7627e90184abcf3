/*
 * Writes the edited tags from the sample info dialog back to each sample's metadata on a
 * background thread. Once done, it reports any failure in an error dialog.
 */
package de.lanteno.mediatool.sampledb;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.media.metadata.sample.SampleMetadata;
import de.lanteno.mediatool.ErrorDialogs;

import javax.swing.SwingWorker;

class SaveEditsWorker extends SwingWorker<Void, Void> {
	final SampleInfoDialog dialog;

	SaveEditsWorker(SampleInfoDialog dialog) {
		this.dialog = dialog;
	}

	//
	// ------------------------------------------------------------
	// SwingWorker implementation
	//

	protected Void applyEdits() {
		for (RegularFile sample : dialog.samples) {

			SampleMetadata metadata = sample.get(SampleMetadata.class);

			// ADD keeps each file's existing tags and overwrites only those present in the dialog,
			// so tags deleted in the dialog stay on the files. REPLACE clears them first and also
			// stores the description, with empty text saved as null.
			switch (dialog.editMode) {
				case ADD :
					break;
				case REPLACE :
					metadata.getTags().clear();
					// the description area only exists when a single sample is edited
					if (dialog.notesArea != null) {
						metadata.setDescription(Strings.emptyToNull(dialog.notesArea.getText()));
					}
					break;
				default :
					Preconditions.checkState(false, "unsupported edit mode " + dialog.editMode);
					break;
			}
			metadata.getTags().putAll(dialog.tags);
			metadata.save();
		}
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (Exception ex) {
			ErrorDialogs.showError(dialog.context, dialog.getOwner(), ex);
		}
	}

	@Override
	protected Void doInBackground() {
		return applyEdits();
	}
}
