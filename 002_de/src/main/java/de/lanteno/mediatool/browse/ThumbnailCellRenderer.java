/*
 * Renders the start and end columns of the subclip table as a timecode, with a thumbnail of the
 * frame at that time once it is available. Column 0 drives the work. When a marker is first seen,
 * or when a finished entry's bounds no longer match, it caches a new PreviewImages entry and asks
 * the frame extractor for the frames. FrameExtractListener then stores the results and repaints
 * the table. Column 1 only reads the entry created for column 0, and other columns use the default
 * rendering.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import de.lanteno.media.codec.FitMode;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.metadata.Marker2;

class ThumbnailCellRenderer extends DefaultTableCellRenderer {
    /**
     * Cache of the generated start and end thumbnails per marker.
     */
    private Map<Marker2, PreviewImages> thumbCache = new HashMap<>();

    final AVMetaDataPanel app;

    ThumbnailCellRenderer(AVMetaDataPanel app) {
        super();
        this.app = app;
    }

    /**
     * Without an image, this renderer itself shows the timecode. With an image, a new panel is built
     * on every call, and the timecode label sits at the top left over the centered image.
     */
    private Component renderCell(JTable table, boolean isSelected, boolean hasFocus, int row, int column,
            BufferedImage image, Timestamp2 time) {
        // Set on every call because the same renderer instance is reused for all cells.
        setVerticalAlignment(DefaultTableCellRenderer.TOP);
        VideoTrack vt = app.mediaInfo.getVideoTrack();
        Timestamp2 shownTime = time;
        // With a video track, the time is converted using that track's getChromaLocation value
        // before formatting; without one, the raw timestamp is used.
        if (vt != null) {
            shownTime = time.convertToFrameRate(vt.getChromaLocation());
        }
        Timecode dur = Timecode.of(shownTime.timebase, shownTime.ticks);
        // Drop-frame formatting follows the useDropFrame setting, which is read on every render.
        String timecode = dur.format(app.preferences.getSettings().getBoolean("useDropFrame"));
        if (AVMetaDataPanel.log.isDebugEnabled()) {
            AVMetaDataPanel.log.debug("rendering row {}, time={}, frame={}, timecode as text: {}", row, time, image, timecode);
        }
        // Without an image, the renderer returns itself with the timecode as its text.
        if (image == null) {
            return super.getTableCellRendererComponent(table, timecode, isSelected, hasFocus, row, column);
        }
        JPanel rendererComp = new JPanel(new MigLayout("fill, insets 0"));
        // The default renderer is called with an empty value only to get the selection-dependent
        // background, which is then copied onto the panel.
        Component render = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        JLabel imgLabel = new JLabel(new ImageIcon(image));
        JLabel label = new JLabel(timecode);
        label.setOpaque(true);
        label.setBackground(ThumbnailOverlay.OVERLAY_BACKGROUND);
        rendererComp.add(label, "pos 2 0");
        rendererComp.add(imgLabel, "align center");
        rendererComp.setBackground(((Component)render).getBackground());
        return rendererComp;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Column 0 shows the start, column 1 the end of a subclip.
        if (column == 0) {

            Marker2 marker = (Marker2)value;
            // The lookup depends on Marker2 equals and hashCode. This code never removes entries;
            // it only replaces the entry for the same marker.
            PreviewImages images = thumbCache.get(marker);

            Timestamp2 newStart = marker.getStart();
            // The end frame time is the marker end minus app.getVideoFrameRate(). This value is
            // also what gets compared against the cached end bound.
            Timestamp2 newEnd = marker.getEnd().minus(app.getVideoFrameRate());

            // Discard finished cached thumbnails if the subclip bounds have changed.
            if (images != null
                    && images.mode == ThumbState.DONE
                    && (!newStart.equals(images.videoTrack) || !newEnd.equals(images.audioTrack))) {
                AVMetaDataPanel.log.debug("discarding cached clip thumbs for changed subclip. cached {} - {}, marker {} - {}", images.videoTrack, images.audioTrack, newStart, newEnd);
                images = null;
            }

            AVMetaDataPanel.log.debug("clip thumbs for marker {} = {}", marker, images);
            if (images == null) {
                images = new PreviewImages();
                // The entry is cached before extraction starts, so later paints of this row find
                // it and do not request the frames again.
                thumbCache.put(marker, images);
                final PreviewImages entry = images;

                final Timestamp2[] frames;
                // A zero-length subclip gets a single frame request, so the listener fills only
                // the start image.
                if (marker.getLength().equals(Timestamp2.ZERO)) {
                    frames = new Timestamp2[] { newStart };
                }
                else {
                    frames = new Timestamp2[] { newStart, newEnd };
                }

                try {
                    // Request the start and, for non-empty subclips, the end frame.
                    AVMetaDataPanel.log.debug("triggering frame extraction for marker {}", marker);
                    entry.mode = ThumbState.COMPUTING;
                    app.frameExtractor.extractFrames(new FrameExtractListener(ThumbnailCellRenderer.this, entry, newStart, newEnd, table), app.mediaItem,
                            AVMetaDataPanel.THUMBNAIL_SIZE.getWidth(), AVMetaDataPanel.THUMBNAIL_SIZE.getHeight(), FitMode.BOXFIT_KEEP_ASPECT_RATIO, frames);
                }
                catch (Exception e) {
                    // Any exception from the request marks the entry FAILED. Its previewImage
                    // stays null, so column 0 keeps showing the text timecode.
                    entry.mode = ThumbState.FAILED;
                }
                // The first paint shows text only, since the frames arrive asynchronously.
                // previewImage is also still null while the entry is COMPUTING, which gives the
                // same text-only result.
                return renderCell(table, isSelected, hasFocus, row, column, null, newStart);
            }
            else {
                return renderCell(table, isSelected, hasFocus, row, column, images.previewImage, newStart);
            }
        }
        if (column == 1) {
            Marker2 marker = (Marker2)value;
            PreviewImages images = thumbCache.get(marker);
            VideoTrack vt = app.mediaInfo.getVideoTrack();

            Timestamp2 end;
            // For an interlaced video track in media that contains video, the shown end time is
            // reduced by the chroma location's timestamp; otherwise the marker end is used as it
            // is.
            if (vt != null && vt.isInterlaced() && app.mediaInfo.getTracks().contains(MediaType.VIDEO)) {
                end = marker.getEnd().minus(vt.getChromaLocation().toTimestamp());
            }
            else {
                end = marker.getEnd();
            }

            // Column 1 never starts an extraction. It relies on column 0 having created the entry,
            // and thumbnailImage stays null until the second frame has arrived.
            if (images != null) {
                return renderCell(table, isSelected, hasFocus, row, column, images.thumbnailImage, end);
            }
            else {
                return renderCell(table, isSelected, hasFocus, row, column, null, end);
            }

        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
