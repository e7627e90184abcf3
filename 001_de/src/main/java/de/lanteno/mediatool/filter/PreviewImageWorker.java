/*
 * The first loading stage of the viewer's image. Off the event thread it gets or extracts a
 * thumbnail that fits the viewer's previewSize while keeping its aspect ratio. On the event thread
 * it shows that thumbnail and queues a FullImageWorker on the viewer's shared executor. If the
 * preview panel is gone, the frame is released instead. If loading or showing fails, the panel is
 * given a null frame.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.MediaBuffer;

import javax.swing.SwingWorker;

class PreviewImageWorker extends SwingWorker {
    final MediaViewerPanel viewer;

    PreviewImageWorker(MediaViewerPanel viewer) {
        this.viewer = viewer;
    }

    protected MediaBuffer loadPreview() {
        MediaViewerPanel.log2.debug("Getting preview image for {}", viewer.metadataSource.getPath());
        return viewer.mediaProvider.getOrExtractThumbnail(viewer.metadataSource, viewer.previewSize.width,
            viewer.previewSize.height, ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
    }

    @Override
    protected void done() {
        try {
            MediaBuffer image = (MediaBuffer) get();
            if (viewer.previewPanel != null) {
                MediaViewerPanel.log2.debug("Setting viewer to preview image");
                viewer.previewPanel.showFrame(image);
                // Passes this worker so the full-image stage can reach the viewer and compare
                // sizes with this preview frame.
                MediaViewerPanel.executor.execute(new FullImageWorker(this, image));
            }
            else if (image != null) {
                image.release();
            }
        }
        catch (Exception e) {
            MediaViewerPanel.log2.warn("Failed extracting/showing image", e);
            if (viewer.previewPanel != null) {
                viewer.previewPanel.showFrame(null);
            }
        }
    }

    @Override
    protected Object doInBackground() {
        return loadPreview();
    }
}
