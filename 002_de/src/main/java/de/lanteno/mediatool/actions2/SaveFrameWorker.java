/*
 * Background task that extracts the frame at the player's current position using the export
 * settings and writes its buffers to the settings' file. The buffer and extractor are released in
 * a finally block even if writing fails, and the output stream is closed in its own inner finally.
 * Failures surface later in done, on the event thread, as an error dialog.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.components.FrameExtractor;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.base.Disposables;
import de.lanteno.content.StreamCopier;

import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import lombok.SneakyThrows;

class SaveFrameWorker extends SwingWorker<Void, Void> {
    final StillFrameExportSettings settings;
    final boolean addToLibrary;
    final SaveFrameDialog dialog;

    SaveFrameWorker(SaveFrameDialog owner, StillFrameExportSettings settings, boolean addToLibrary) {
            super();
            this.dialog = owner;
            this.settings = settings;
            this.addToLibrary = addToLibrary;
    }

    @Override
    @SneakyThrows
    protected Void doInBackground() {
            // The position is read when the task runs; SneakyThrows lets checked exceptions from
            // extraction and file writing escape without being declared.
            FrameExtractor frames = settings.createConverter(this.dialog.action.player.getPlaybackController())
                            .at(this.dialog.action.player.getPosition())
                            .build();
            MediaBuffer buffer = null;
            try {
                    // Only the first frame the extractor yields is used.
                    buffer = (MediaBuffer) frames.iterator().next();
                    this.dialog.action.log.debug("Extracted frame {}", buffer);
                    FileOutputStream out = new FileOutputStream(settings.getFile());
                    try {
                            out.getChannel().write(buffer.getBuffers());
                    }
                    finally {
                            StreamCopier.close(out);
                    }
            }
            finally {
                    // The buffer is still null here if extraction failed before it was assigned.
                    MediaBuffers.releaseQuietly(buffer);
                    Disposables.dispose(frames);
            }
            // The file is added to the media manager only when the flag is false, which is the
            // case when the file did not exist before saving.
            if (!addToLibrary) {
                    this.dialog.action.mediaManager.addItemFromFile(
                                    this.dialog.action.mediaManager.getPathsIn(settings.getFile()));
            }
            return null;
    }

    @Override
    protected void done() {
            try {
                    get();
            }
            catch (InterruptedException e) {
            }
            catch (ExecutionException e) {
                    ErrorDialogs.showError(this.dialog.action.application, null, e.getCause());
            }
    }
}
