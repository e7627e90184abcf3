/*
 * Background task that writes one still per frame of the dialog's clip range. It builds a media
 * pipeline from the export settings over the clip's start and end, applying whichever camera and
 * creative LUTs resolve for the item. It then walks the pipeline's frames and the dialog's source
 * items in step. For each pair it resolves a file name, writes the frame to that file, commits the
 * file to the index and publishes it, which advances the progress dialog. The loop stops on
 * cancellation or when the frames run out.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.base.Pair;
import de.lanteno.io.Closeables;
import de.lanteno.content.RegularFile;
import de.lanteno.io.WriteMode;
import de.lanteno.media.av.AvFrame;
import de.lanteno.media.av.AvFrames;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.components.MediaPipeline;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.Transform;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutKind;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.filenaming.FileNamingException;
import de.lanteno.swing.ProgressDialog;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.MarkerFactory;

class ExportSelectionWorker extends SwingWorker<Void, RegularFile> {
    
    final StillFrameExportSettings settings;
    final Lut cameraLut;
    final Lut creativeLut;
    final ProgressDialog progressDialog;
    final ExportSelectionAsStillsDialog dialog;
    
    ExportSelectionWorker(ExportSelectionAsStillsDialog dialog, StillFrameExportSettings settings, Lut cameraLut, Lut creativeLut, ProgressDialog progressDialog) {
        super();
        this.dialog = dialog;
        this.settings = settings;
        this.cameraLut = cameraLut;
        this.creativeLut = creativeLut;
        this.progressDialog = progressDialog;
        
    }

    protected Void writeStills() throws IOException {
        MediaPipeline frames = null;

        Stopwatch watch = Stopwatch.createStarted();

        // Start and end use the same fallbacks as ExportSelectionAsStillsAction, so the pipeline
        // spans the range the source items were built for.
        AvMetadata start = this.dialog.itemDetails.getStart() != null ? this.dialog.itemDetails.getStart() : AvMetadata.ZERO;
        AvMetadata end = this.dialog.itemDetails.getEnd() != null ? this.dialog.itemDetails.getEnd() : this.dialog.videoAvContainer.getDuration();

        // The pipeline and the loop share this step, so the n-th frame is paired with the n-th
        // source item.
        final int step = 1;
        try {
            
            Transform transform = settings.createTransform(this.dialog.item).from(start).to(end).step(step);
            
            // A LUT is applied only when the resolver returns one for the item; an empty result
            // leaves the transform without it.
            this.dialog.lutSource.resolve(LutKind.CAMERA_LUTS, cameraLut, this.dialog.item).ifPresent(lut -> transform.withCameraLut(lut));
            this.dialog.lutSource.resolve(LutKind.CREATIVE_LUTS, creativeLut, this.dialog.item).ifPresent(lut -> transform.withCreativeLut(lut));

            frames = transform.build();
            Iterator frameIter = frames.iterator();

            // Cancellation is checked before each item, so a cancelled export stops after the
            // current file is written.
            for (int i = 0; i < this.dialog.sourceItems.size()  && !progressDialog.isCancelled(); i+=step) {

                SourceItem sourceItem = (SourceItem)this.dialog.sourceItems.get(i);

                if (frameIter.hasNext()) {

                    AvFrame frame = null;
                    
                    try {
                        frame = (AvFrame) frameIter.next();
    
                        this.dialog.log.debug("extracting {},{}", sourceItem, frame); //$NON-NLS-1$
                        Pair result = null;
                        
                        try {
                            // The loop index serves as the sequence number for the name pattern.
                            // On a naming error, the fallback result carried by the exception is
                            // used.
                            result = this.dialog.nameResolver.resolve(sourceItem, Integer.valueOf(i), this.dialog.contentFilter);
                        } catch (FileNamingException e1) {
                            this.dialog.log.warn("Exception computing filename for filename pattern '{}' and {}", this.dialog.contentFilter.getFilenamePattern(), sourceItem, e1);
                            result = e1.getResult();
                        }
                        RegularFile mediaItem = (RegularFile) result.second;
                        WritableByteChannel byteChannel = null;
    
                        // An unwritable target aborts the whole export; the IOException reaches
                        // done() wrapped in an ExecutionException.
                        if ( !mediaItem.isWritable() ) {
                            throw new IOException("cannot write to item " + mediaItem); //$NON-NLS-1$
                        }

                        // The index is prepared before the write and committed after it.
                        this.dialog.mediaStore.prepare(mediaItem);
                        this.dialog.log.debug("saving still frame to item {}", mediaItem); //$NON-NLS-1$

                        try {
                            // OVERWRITE replaces any existing file of that name, and only the
                            // frame's first buffer is written.
                            byteChannel = mediaItem.openChannel(WriteMode.OVERWRITE);
                            byteChannel.write(frame.getBuffer(0));
                        } finally {
                        	// The channel is closed even if the write throws.
                        	Closeables.close(byteChannel);
                        }
                        
                        this.dialog.mediaStore.commit(this.dialog.mediaStore.resolve(mediaItem));

                        publish(mediaItem);
                        
                    } finally {
                        // Each frame is released after use, whether or not it was written.
                        AvFrames.release(frame);
                    }

                } else {
                    // Running out of frames before items ends the export early without an error.
                    this.dialog.log.warn("No more frames available at index {}", i); //$NON-NLS-1$
                    break;
                }

            }

            // Frames beyond the last source item are only logged, not written.
            if ( frameIter.hasNext() ) {
                this.dialog.log.warn("More frames available than extracted"); //$NON-NLS-1$
            }
            
            this.dialog.log.debug(MarkerFactory.getMarker("performance"), "Completed in {}", watch); //$NON-NLS-1$
        } 
        finally {
        	// The pipeline is disposed on every exit path, including failures.
        	Disposables.dispose(frames);
        } 
        
        return null;
    }

    @Override
    protected void process(List<RegularFile> chunks) {
        // Each published file advances the progress bar by one.
        progressDialog.increment(chunks.size());
    }

    @Override
    protected void done() {
        
        // The progress dialog is finished on every handled outcome, but only an execution failure
        // is reported, using its underlying cause.
        try {
            get();
            progressDialog.finish();
        } catch (InterruptedException e1) {
            progressDialog.finish();
        } catch (ExecutionException e1) {
            progressDialog.finish();
            ErrorDialogs.showError(this.dialog.context, this.dialog.getOwner(), e1.getCause());
        }
        
    }

    @Override
    protected Void doInBackground() throws IOException {
        return writeStills();
    }

}
