/*
 * Background writer for marker stills. For each file in the dialog's markerGroups, it extracts one
 * frame per marker start time using the confirmed settings. It maps each frame to an output file
 * through the dialog's renamer and writes the frame's first buffer there. Each written file is
 * published so process advances the progress dialog, and the media library is told about new
 * directories and files. done reports failures, closes the progress dialog and then closes the
 * export dialog.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Predicates;

import de.lanteno.base.Disposables;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.files.FilePredicates;
import de.lanteno.file.FileUtils;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.components.FrameHandle;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

class StillsExportWorker extends SwingWorker<Void, File> {

    final StillFrameExportSettings extractor;
    final ProgressDialog progress;
    final ExportStillsDialog dialog;
    /**
     * Running count of markers from finished groups; added to the local frame index to address the
     * dialog's flat items list.
     */
    int exportedCount = 0;

    StillsExportWorker(ExportStillsDialog dialog, StillFrameExportSettings extractor, ProgressDialog progress) {
        super();
        this.dialog = dialog;
        this.extractor = extractor;
        this.progress = progress;
    }

    protected Void extractStills() {

        for(Pair<RegularFile, List<Marker2>> p : this.dialog.markerGroups) {

            this.dialog.log.debug("Extracting stills for {}, num markers = {}", p.first, p.second.size());

            RegularFile file = p.first;
            List<Marker2> markers = p.second;
            // Frames are requested at marker start times; marker end times are not used here.
            List times = markers.stream().map(Marker2::getStart).collect(Collectors.toList());

            FrameHandle frames = null;
            try {

                frames = this.extractor.forFile(file).atTimes(times).extract();

                int localIndex = 0;

                for (MediaBuffer frame : frames) {

                    try {

                        // Cancelling stops the whole export, and stills already written stay on
                        // disk.
                        if (progress.isCanceled()) {
                            return null;
                        }

                        this.dialog.log.debug("computing file mapping for index {}", localIndex);
                        // Example: with groups of 3 and 2 markers, the first file's frames use
                        // indices 0 to 2 and the second file's use 3 and 4, so items must follow
                        // the same group order.
                        Pair<SourceItem, File> names = this.dialog.fileMapper.planRename(this.dialog.items.get(this.exportedCount + localIndex), this.exportedCount + localIndex, dialog.selection);
                        localIndex++;

                        File out2 = names.second;

                        try {

                            if (!FileUtils.canWriteNearest(out2)) {
                                throw new IOException("cannot write to file " + out2);
                            }

                            File parentDir = out2.getParentFile();

                            if (!parentDir.exists()) {

                                // Missing ancestors are listed before mkdirs so that each newly
                                // created directory can be announced to the media library
                                // afterwards.
                                List<File> dirsToCreate = FileUtils.ancestors(parentDir, Predicates.not(FilePredicates.exists()));
                                this.dialog.log.debug("Creating directories {}", dirsToCreate);

                                if (!parentDir.mkdirs()) {
                                    throw new IOException("could not create directory " + parentDir.getAbsolutePath());
                                }

                                for (File dir : dirsToCreate) {
                                    this.dialog.mediaLibrary.publishPathEvents(this.dialog.mediaLibrary.getPathsIn(dir));
                                }
                            }

                            this.dialog.log.debug("saving image to file {}", out2.getAbsolutePath());

                            WritableByteChannel out = null;
                            try {
                                out = FileUtils.toContent(out2).openChannel(WriteOption.OVERWRITE);
                                // Only the frame's first buffer is written, and an existing file
                                // is overwritten.
                                out.write(frame.getBuffer(0));
                            } finally {
                                // The channel is closed even when the write fails.
                                StreamCopier.closeQuietly(out);
                            }

                            this.dialog.mediaLibrary.publishPathEvents(this.dialog.mediaLibrary.getPathsIn(out2));

                            this.publish(out2);

                        } catch (IOException e) {
                            // IO errors become an unchecked FsException, which ends the loop and
                            // surfaces in done through get.
                            throw new FsException(e);
                        }
                    } finally {
                        // Every frame buffer is released whether or not it was written.
                        MediaBuffers.releaseQuietly(frame);
                    }
                }

            } finally {
                // The frame handle is disposed even after a cancel or a failure.
                Disposables.dispose(frames);
            }

            // Advances by the group's marker count, not by frames written, to keep the index
            // aligned with items per group.
            this.exportedCount += markers.size();
        }

        return null;
    }

    @Override
    protected void process(List<File> chunks) {
        progress.advance(chunks.size());
    }

    @Override
    protected void done() {

        try {
            get();
        } catch (InterruptedException e) {
        } catch(ExecutionException ex) {
            ErrorDialogs.showError(this.dialog.jobRunner, this.dialog.getOwner(), ex);
        }

        progress.finish();
        // Reached on success, cancel and failure alike, so the dialog closes in every case.
        this.dialog.ok();
    }

    @Override
    protected Void doInBackground() {
        return extractStills();
    }
}
