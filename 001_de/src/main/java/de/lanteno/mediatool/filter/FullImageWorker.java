/*
 * The second loading stage after a preview is on screen. On a worker thread it decodes the first
 * frame of the viewer's source at full resolution. On the event thread it shows that frame in the
 * preview panel and enables the panel's controls after a 200 ms delay. It reaches the viewer's
 * disposed flag, mediaProvider and previewPanel through the parent PreviewImageWorker. It skips
 * decoding when the viewer is already disposed, or when the stream's display size equals the
 * preview frame's size, which keeps the preview in place.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Disposables;
import de.lanteno.content.FsNode;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.VideoFramePipeline;

import javax.swing.SwingWorker;
import javax.swing.Timer;

class FullImageWorker extends SwingWorker {
    final MediaBuffer previewImage;
    final PreviewImageWorker parentWorker;

    FullImageWorker(PreviewImageWorker parentWorker, MediaBuffer previewImage) {
        this.parentWorker = parentWorker;
        this.previewImage = previewImage;
    }

    protected MediaBuffer loadFullImage() {
        if (parentWorker.viewer.disposed) {
            MediaViewerPanel.log2.debug("Skipping full image extraction for {}",
                parentWorker.viewer.metadataSource.getPath());
            return null;
        }
        // The first stream of the source's StreamPair supplies the display size and pixel format
        // used below.
        VideoStream imageStream = parentWorker.viewer.mediaProvider.getMetadata(
            (FsNode) parentWorker.viewer.metadataSource, StreamPair.class).getFirst();
        FrameParameters previewImageStream = previewImage.getMetadata(FrameParameters.class);
        // When getDisplayWidth and getDisplayHeight equal the preview's width and height, the preview is
        // already full size. Returning null keeps the preview on screen.
        if (imageStream.getDisplayWidth() == previewImageStream.getFrameSize().getWidth()
            && imageStream.getDisplayHeight() == previewImageStream.getFrameSize().getHeight()) {
            MediaViewerPanel.log2.debug("Full image has same size as preview image {}",
                parentWorker.viewer.metadataSource.getPath());
            return null;
        }
        MediaViewerPanel.log2.debug("Extracting full image for viewer {}", parentWorker.viewer.metadataSource.getPath());

        // RGB24 streams decode with no requested format (null); any other pixel format is
        // converted to BGRA.
        VideoFramePipeline decoder = VideoFramePipeline.builderFor(parentWorker.viewer.metadataSource)
            .setFormat(imageStream.getPixelFormat() == PixelFormat.RGB24 ? null : PixelFormat.BGRA).build();
        // Only the first decoded frame is taken. The finally block disposes the pipeline even when
        // next throws.
        try {
            return decoder.iterator().next();
        }
        finally {
            Disposables.disposeQuietly(decoder);
        }
    }

    @Override
    protected void done() {
        try {
            MediaBuffer image = (MediaBuffer) get();
            // The panel is null once the viewer has been disposed. The frame then has no place to
            // go and is released here.
            if (parentWorker.viewer.previewPanel != null) {
                if (image != null) {
                    parentWorker.viewer.previewPanel.showFrame(image);
                }
                MediaViewerPanel.log2.debug("Setting viewer to full image");
                // A one-shot 200 ms Swing timer. Its action checks disposed and the panel again
                // because the viewer can be disposed during that delay.
                Timer timer = new Timer(200, (e) -> {
                    if (parentWorker.viewer.disposed) {
                        return;
                    }
                    if (parentWorker.viewer.previewPanel != null) {
                        parentWorker.viewer.previewPanel.enableControls();
                    }
                });
                timer.setRepeats(false);
                timer.start();
            }
            else if (image != null) {
                image.release();
            }
        }
        catch (Exception e) {
            MediaViewerPanel.log2.warn("Could not get image", e);
            // Controls are still enabled after a failure, as long as the viewer is alive and has a
            // panel.
            if (!parentWorker.viewer.disposed && parentWorker.viewer.previewPanel != null) {
                parentWorker.viewer.previewPanel.enableControls();
            }
        }
    }

    @Override
    protected Object doInBackground() {
        return loadFullImage();
    }
}
