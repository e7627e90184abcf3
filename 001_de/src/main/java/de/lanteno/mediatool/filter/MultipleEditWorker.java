/*
 * Background task that writes the dialog's chosen edits into each selected file. doInBackground
 * walks the files in order: it sets only the fields whose row is CHANGE, applies the tags
 * according to their option, saves the metadata and publishes the file. process then runs on the
 * event thread for each batch of published files, advancing the progress dialog and announcing the
 * metadata change to the index. done closes the progress dialog.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing.ProgressDialog;

import java.util.List;

import javax.swing.SwingWorker;

class MultipleEditWorker extends SwingWorker<Void, RegularFile> {

    final ProgressDialog progress;
    /**
     * Running total of saved files; it is only changed in process, which Swing calls on the event
     * dispatch thread.
     */
    private int processedCount = 0;

    final MultipleEditDialog dialog;

    MultipleEditWorker(MultipleEditDialog dialog,
                       ProgressDialog progress) {

        this.dialog = dialog;
        this.progress = progress;
    }

    protected Void applyEdits() {

        for (RegularFile f : dialog.items) {

            DescriptiveMetaData metaData = f.adaptTo(DescriptiveMetaData.class);

            // Fields left at KEEP are not touched, so each file keeps its own value. A CHANGE with
            // an empty text field writes null, since text() turns empty text into null.
            if (dialog.title.option() == EditOption.CHANGE) {
                metaData.setTitle(dialog.title.text());
            }

            if (dialog.description.option() == EditOption.CHANGE) {
                metaData.setDescription(dialog.description.text());
            }

            if (dialog.rating.option() == EditOption.CHANGE) {
                metaData.setRating(dialog.rating.selectedRating());
            }

            if (dialog.scene.option() == EditOption.CHANGE) {
                metaData.setScene(dialog.scene.text());
            }

            if (dialog.shot.option() == EditOption.CHANGE) {
                metaData.setShot(dialog.shot.text());
            }

            if (dialog.take.option() == EditOption.CHANGE) {
                metaData.setTake(dialog.take.text());
            }

            if (dialog.angle.option() == EditOption.CHANGE) {
                metaData.setAngle(dialog.angle.text());
            }

            if (dialog.reel.option() == EditOption.CHANGE) {
                metaData.setReel(dialog.reel.text());
            }

            if (dialog.camera.option() == EditOption.CHANGE) {
                metaData.setCamera(dialog.camera.text());
            }

            // Both ADD and REPLACE pass every tag of the working set to the file's metadata;
            // REPLACE first clears the file's existing tag assignments.
            if (dialog.tags.option() != EditOption.KEEP) {

                if (dialog.tags.option() == EditOption.REPLACE) {
                    metaData.clearTagAssignments();
                }

                dialog.tagChanges.getItems().forEach(metaData::addAll);
            }

            dialog.metadataStore.saveMetadataForContext(f, metaData);

            // Each file is published only after its save, so the progress count and change events
            // report only files already written.
            publish(f);
        }

        return null;
    }

    @Override
    protected void process(List<RegularFile> chunks) {
        // Swing may merge several publish calls into one chunk, so the count grows by the chunk
        // size. Example: three files arriving together raise the progress from 2 to 5.
        processedCount += chunks.size();
        progress.setProgress(processedCount);
        for (RegularFile f : chunks) {
            TransferEvents.publishMetadataChanged(dialog.indexControl, f, dialog.logger);
        }
    }

    @Override
    protected void done() {
        // done runs after doInBackground ends, also when it threw, so the progress dialog finishes
        // in both cases.
        progress.finish();
    }

    @Override
    protected Void doInBackground() {
        return applyEdits();
    }
}
