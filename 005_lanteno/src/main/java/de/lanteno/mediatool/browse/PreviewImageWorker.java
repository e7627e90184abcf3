/*
 * Loads a preview image off the event thread and installs it on the owning viewer's ImagePreview
 * in done, which SwingWorker runs on the event thread.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingWorker;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.ScalingStrategy;

class PreviewImageWorker extends SwingWorker<Buffer, Buffer> {

    final ImageViewer owner;

    PreviewImageWorker(ImageViewer owner) {
        this.owner = owner;
    }

    @Override
    protected Buffer doInBackground() throws Exception {
        return loadPreview();
    }

    protected Buffer loadPreview() {
        ImageViewer.LOG.debug("Getting preview image for {}", owner.metaData.getLocation());
        // Requests a preview that fits within previewSize while keeping the aspect ratio.
        return owner.mediaFactory.createPreview(owner.metaData, owner.previewSize.width, owner.previewSize.height, ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO);
    }

    @Override
    protected void done() {
        Buffer image;
        try {
            // get rethrows any failure from loadPreview wrapped in an ExecutionException, which
            // the catch below handles by clearing the preview.
            image = get();
            if (owner.preview != null) {
                ImageViewer.LOG.debug("Setting viewer to preview image");
                owner.preview.setImage(image);
                // After display, the same buffer is handed to a PreviewSaveTask on the shared
                // loader pool.
                ImageViewer.EXECUTOR.execute(new PreviewSaveTask(this, image));
            } else {
                // No viewer anymore, release the image
                if (image != null) {
                    image.release();
                }
            }
        } catch (Exception e) {
            ImageViewer.LOG.warn("Failed extracting/showing image", e);
            if (owner.preview != null) {
                owner.preview.setImage(null);
            }
        }
    }
}
