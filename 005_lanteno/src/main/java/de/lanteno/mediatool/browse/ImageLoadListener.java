/*
 * Collects the start and end thumbnails of a subclip from frame extraction results. Each result is
 * handled later on the Swing event thread: the first call stores the start time and image, the
 * second stores the end time and image and marks the subclip DONE, and any later call only
 * releases its frame. The frame is released even when conversion throws, and the table is
 * repainted after each result that is handled without error.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import de.lanteno.media.av.FrameUtil;
import de.lanteno.media.av.convert.FrameConverter;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.cache.ExtractedFrame;
import de.lanteno.media.components.cache.Result;
import de.lanteno.media.components.cache.ResultListener;

class ImageLoadListener extends ResultListener<ExtractedFrame> {

    ImageLoadListener(SubclipThumbnailRenderer outer, SubclipThumbnails result, MediaValue startSource, MediaValue endSource, JTable table) {
        this.result = result;
        this.startSource = startSource;
        this.endSource = endSource;
        this.table = table;
    }

    /**
     * Counts handled results and is only touched inside the invokeLater task, so the order in
     * which those tasks run decides which frame becomes the start and which the end.
     */
    int callCount = 0;
    final SubclipThumbnails result;
    final MediaValue startSource;
    final MediaValue endSource;
    final JTable table;

    @Override
    public void onResult(final Result<ExtractedFrame> loaded) {
        SubclipThumbnails result = this.result;
        MediaValue startSource = this.startSource;
        MediaValue endSource = this.endSource;
        JTable table = this.table;
        SwingUtilities.invokeLater(() -> {
            ExtractedFrame frame = loaded.getValue();
            try {
                MediaPanel.logger.debug("processing result frame {}", frame.getPosition());
                FrameConverter converter = new FrameConverter();
                if (callCount == 0) {
                    MediaPanel.logger.debug("got start image {}", frame);
                    result.startTime = startSource;
                    result.startImage = converter.toImage(frame.getFrame());
                }
                if (callCount == 1) {
                    MediaPanel.logger.debug("got end image {}", frame);
                    result.endTime = endSource;
                    result.endImage = converter.toImage(frame.getFrame());
                    result.state = LoadState.DONE;
                }
            }
            finally {
                callCount++;
                FrameUtil.release(frame.getFrame());
            }
            // Skipped when conversion throws, since the exception leaves the task after the
            // finally block.
            table.repaint();

        });
    }
}
