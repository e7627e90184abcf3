/*
 * Receives the extracted frames for one subclip and stores them as the start and end thumbnails in
 * a shared PreviewImages entry. Each result is handed to the event thread, where frameIndex
 * decides whether it is the start or the end frame. The second result marks the entry DONE, and
 * every result triggers a table repaint so the renderer picks up the images.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.av.audiomapping.FrameImageConverter;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.MediaRequest;
import de.lanteno.media.components.metadata.Result;
import de.lanteno.media.components.metadata.ResultHandler;

class FrameExtractListener implements ResultHandler<MediaRequest> {
    /**
     * Results are told apart only by their order of arrival on the event thread, so the
     * extractor's delivery order decides which image becomes start and which becomes end.
     */
    int frameIndex; // index of the next result: 0 is the start frame, 1 the end frame
    final PreviewImages thumbs;
    final Timestamp2 startFrame, endFrame;
    final JTable table;
    final ThumbnailCellRenderer owner;

    FrameExtractListener(ThumbnailCellRenderer owner, PreviewImages thumbs, Timestamp2 startFrame, Timestamp2 endFrame, JTable table) {
        this.owner = owner;
        this.thumbs = thumbs;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.table = table;
        frameIndex = 0;
    }

    @Override
    public void process(Result<MediaRequest> result) {
        final PreviewImages thumbs = this.thumbs;
        final Timestamp2 startFrame = FrameExtractListener.this.startFrame;
        final Timestamp2 endFrame = FrameExtractListener.this.endFrame;
        final JTable table = FrameExtractListener.this.table;

        SwingUtilities.invokeLater(() -> {
            MediaRequest req = result.getValue();
            try {
                AVMetaDataPanel.log.debug("processing result frame {}", req.getFormat());
                FrameImageConverter fic = new FrameImageConverter();
                // For a zero-length subclip the renderer requests only one frame, so only this
                // branch runs and the mode stays COMPUTING.
                if (frameIndex == 0) {
                    AVMetaDataPanel.log.debug("got start image {}", req);
                    thumbs.videoTrack = startFrame;
                    thumbs.previewImage = fic.toImage(req.getItem());
                }
                if (frameIndex == 1) {
                    AVMetaDataPanel.log.debug("got end image {}", req);
                    thumbs.audioTrack = endFrame;
                    thumbs.thumbnailImage = fic.toImage(req.getItem());
                    thumbs.mode = ThumbState.DONE;
                }

            }
            finally {
                // This runs even if the image conversion throws, so the next result still counts
                // as the end frame and the buffer is still released.
                frameIndex++;
                // always release the extracted frame
                MediaBuffers.releaseQuietly(req.getItem());
            }
            // Skipped when the conversion throws, because the exception leaves the task before the
            // repaint.
            table.repaint();
        });
    }
}
