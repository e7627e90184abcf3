/*
 * Renders the subclip table's start and end columns as timecode text over a thumbnail and starts
 * frame extraction on demand. For model column 0 it looks up a KeyframeState by marker name and
 * drops a finished entry whose start or end no longer matches the marker; if no entry remains, it
 * creates one and launches a ThumbnailLoader. Model column 1 only reads that entry's preview
 * image. renderCell reuses one shared panel, text label and icon, so each call reconfigures them
 * before returning.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.MediaType;
import de.lanteno.swing.table.FocusTableCellRenderer;

import net.miginfocom.swing.MigLayout;

class ThumbnailRenderer extends FocusTableCellRenderer {
	private final JPanel panel;
	private final ImageIcon icon;
	private final JLabel textLabel;
	/**
	 * Keyed by marker name, so markers with equal names share one entry; the code here only adds
	 * or replaces entries, never removes them.
	 */
	private Map<String, KeyframeState> cache = new HashMap<>();
	final AVMetaDataPanel subclipPanel;

	ThumbnailRenderer(AVMetaDataPanel subclipPanel) {
		super();
		this.subclipPanel = subclipPanel;
		setVerticalAlignment(SwingConstants.TOP);

		// One gap unit of inset above and below and no gaps; both labels get the same absolute
		// position, so the text sits over the image.
		panel = new JPanel(new MigLayout("fill, insets "+ AVMetaDataPanel.gapUnit + " 0 "+ AVMetaDataPanel.gapUnit +" 0, gap 0"));

		this.textLabel = new JLabel("");
		textLabel.setOpaque(true);
		textLabel.setBorder(AVMetaDataPanel.insetBorder);
		textLabel.setBackground(FrameOverlay.OVERLAY_BACKGROUND);
		// Added before the icon label, so Swing paints it above the thumbnail.
		panel.add(textLabel, "pos 0 "+ AVMetaDataPanel.gapUnit);

		this.icon = new ImageIcon();

		final JLabel iconLabel = new JLabel(icon);
		iconLabel.setBorder(AVMetaDataPanel.emptyBorder);
		iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(iconLabel, "pos 0 "+ AVMetaDataPanel.gapUnit);
	}

	private Component renderCell(
		final JTable table,
		final boolean isSelected,
		final boolean hasFocus,
		final int row,
		final int column,
		final BufferedImage image,
		TimeValue time
	) {

		// Called for its styling of the renderer for selection and focus; that background is
		// copied to the panel below.
		final Component rendererComp = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

		// offset by the timecode start unless zero-based time codes are shown
		Timecode timecodeStart = subclipPanel.technicalMetadata.getTimecode();
		// Example: a timecode start of 90 frames at 25 fps adds 3.6 s, so a time of 2 s is
		// labelled as 5.6 s.
		if (!subclipPanel.settings.getBoolean("zeroBasedTimeCode") && timecodeStart != null) {
			time = time.plus(TimeValue.ofRate(timecodeStart.getFrameCount(), timecodeStart.getFrameRate()));
		}

		// the displayed timecode counts frames of the main video stream (getColorInfo() answers its
		// frame rate), as the player's position field does
		final VideoStream videoStream = subclipPanel.technicalMetadata.getMainVideoStream();
		// The time before the conversion is kept for the debug log.
		final TimeValue oldTime = time;
		if (videoStream != null) {
			// Without a main video stream the time keeps its own timebase.
			time = time.convertTo(videoStream.getFrameRate());
		}

		final String label = Timecode.ofTicks(time.timebase, time.ticks).format(subclipPanel.settings.getBoolean("useDropFrame"));
		if (AVMetaDataPanel.LOG.isDebugEnabled()) {
			AVMetaDataPanel.LOG.debug("rendering row {}, time={}, frame={}, timecode as text: {}", row, oldTime,
					image, label);
		}

		textLabel.setText(label);

		// The panel is returned only when an image exists; otherwise the plain renderer shows the
		// label as its text.
		if (image != null) {
			icon.setImage(image);
			panel.setBackground(rendererComp.getBackground());
			return panel;
		}

		return super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
	}

	@Override
	public Component getTableCellRendererComponent(
		final JTable table,
		final Object value,
		final boolean isSelected,
		final boolean hasFocus,
		final int row,
		final int column
	) {

		int realColumn = table.convertColumnIndexToModel(column);
		if (realColumn == 0) {
			final MediaItemModel marker = (MediaItemModel) value;
			if (marker == null) {
				warnMissingMarker(row, column, realColumn);
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}

			final String key = marker.getName();
			KeyframeState entry = cache.get(key);
			TimeValue newStart = marker.getPrimaryOrder();
			// One panel timebase step before the combined order; this end is requested as the
			// second frame and recorded in the entry.
			TimeValue newEnd = marker.getCombinedOrder().minus(subclipPanel.getTimebase());
			// Only DONE entries are compared; COMPUTING and FAILED entries are kept as they are,
			// so a failed extraction is not retried.
			if (entry != null && entry.state == ThumbState.DONE
				&& (!newStart.equals(entry.startFrame)
				|| !newEnd.equals(entry.endFrame)
			)) {
				AVMetaDataPanel.LOG.debug(
					"discarding cached clip thumbs for changed subclip. cached {} - {}, marker {} - {}",
					entry.startFrame, entry.endFrame,
					newStart, newEnd
				);
				entry = null;
			}

			AVMetaDataPanel.LOG.debug("clip thumbs for marker {} = {}", marker, entry);

			if (entry == null) {

				// Without playable video no entry is created, and cells show timecode text
				// only.
				if (subclipPanel.featureFlags.isVideoPlayable()) {
					entry = new KeyframeState();
					cache.put(key, entry);
	
					TimeValue[] times;
					// A zero secondary order requests only the start frame; with a single frame
					// delivered, the listener never marks the entry DONE.
					if (marker.getSecondaryOrder().equals(TimeValue.ZERO)) {
						times = new TimeValue[] { newStart, };
					} else {
						times = new TimeValue[] { newStart, newEnd, };
					}
					
					try {
	
						AVMetaDataPanel.LOG.debug("triggering frame extraction for marker {}", marker);
						entry.state = ThumbState.COMPUTING;
						new ThumbnailLoader(
							ThumbnailRenderer.this, times, entry,
							newStart, newEnd,
							table
						).execute();
					} catch (final Exception e) {
						// The entry stays cached as FAILED, and its cells keep showing text only.
						entry.state = ThumbState.FAILED;
					}
				}
				// A new entry has no image yet; the frame listener repaints the table once frames
				// arrive.
				return renderCell(table, isSelected, hasFocus, row, column, null, newStart);
			} else {
				return renderCell(table, isSelected, hasFocus, row, column, entry.image, newStart);
			}

		} else if (realColumn == 1) {
			final MediaItemModel marker = (MediaItemModel) value;
			if (marker == null) {
				warnMissingMarker(row, column, realColumn);
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			// Column 1 never starts extraction. Without a column 0 entry it shows text only, and
			// it has no preview image until the second frame arrives.
			final KeyframeState entry = cache.get(marker.getName());
			final VideoStream videoStream = subclipPanel.technicalMetadata.getMainVideoStream();
			TimeValue combinedOrder;
			// For fixed-frame-rate video the end timecode is shifted back one frame of that stream.
			final boolean fixedFrameRate = (videoStream != null && videoStream.isFixedFrameRate() && subclipPanel.technicalMetadata.getFormat().supports(de.lanteno.media.codec.MediaType.VIDEO));
			if (fixedFrameRate) {
				// Example: at 25 fps, an end at 12 s is labelled as 11.96 s.
				combinedOrder = marker.getCombinedOrder().minus(TimeValue.ofRate(1, videoStream.getFrameRate()));
			} else {
				combinedOrder = marker.getCombinedOrder();
			}

			if (entry != null) {
				return renderCell(table, isSelected, hasFocus, row, column, entry.previewImage, combinedOrder);
			} else {
				return renderCell(table, isSelected, hasFocus, row, column, null, combinedOrder);
			}
		} else {
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	void warnMissingMarker(final int row, final int column, final int realColumn) {
		int elseCount = -1;
		StringBuilder summary = new StringBuilder();
		summary.append("[");
		// Each item appears as start ticks and combined-order ticks joined by a dash, with null
		// for a missing item or value.
		summary.append(
			subclipPanel.subclips.stream()
			.map((item) -> {
				if (item != null) {
					return (
						(item.getPrimaryOrder() != null ? item.getPrimaryOrder().ticks : "null") + "-"
						+ (item.getCombinedOrder() != null ? item.getCombinedOrder().ticks : "null")
					);
				}
				return "null";
			})
			.collect(Collectors.joining(","))
		);
		summary.append("]");
		AVMetaDataPanel.LOG.warn(
			"Marker is null for view-row {} and view-column {} (model-column {}). Model contains {} items: {}",
			row, column, realColumn,
			elseCount, 
			summary
		);
	}
}
