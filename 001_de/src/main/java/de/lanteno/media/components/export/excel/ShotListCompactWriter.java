/*
 * Writes every item's shot list one below another in a single sheet titled after the export
 * options. prepareItems opens that sheet and sets column widths once, and only when the type flags
 * report default or subclip content. writeItem and writeGroup then append each item's info lines
 * and column header at the current row instead of starting a new sheet. finish leaves two blank
 * rows after a still-pending item. The row cursor, pending flag and time fields are shared with
 * the inherited writeClip.
 */
package de.lanteno.media.components.export.excel;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaMetadataCache;

import java.util.List;

/**
 * Writes the shot lists of all items into a single sheet.
 */
public class ShotListCompactWriter
        extends ShotListTableWriter {

	// ########################################
	public ShotListCompactWriter(IoSource source, ExportOptions settings2, MediaMetadataCache pointFactory2) {
		super(source, settings2, pointFactory2);
	}

	@Override
	public void prepareItems(List<RegularFile> items) {
		super.prepareItems(items);

		// Without default or subclip content, no sheet is opened here.
		if(typeFlags.getHasDefault() || typeFlags.getHasSubclip()) {
			startSheet(settings.getTitle().get());
			reset();
		}
	}

	// ########################################
	// Writes the item info and the column headers into the shared sheet.
	@Override
	public void writeItem(ContainerResult item) {
		layer = item.getMetaData();
		DescriptiveMetaData meta = item.getDescriptiveMetaData();

		// Items without descriptive metadata or without markers write nothing and clear pending,
		// so writeClip skips their markers.
		if((meta == null) || (meta.getMarkers().size() <= 0)) {
			// Skip item...
			pending = false;
			return;
		}
		timecodeText = meta.getTitle();
		if(timecodeText == null) {
			timecodeText = FileUtils.removeExtension(item.getContent().getName());
		}

		writeContentInfo(item);
		layerTransform = TimeBase.DEFAULT;

		if(layer != null) {
			VideoStream video = layer.getMainVideoStream();
			if(video != null && video.getFrameRate() != null) {
				FrameRate frameRate = video.getFrameRate();
				// Sets one frame at the video rate, which writeClip subtracts from the end of
				// markers with positive duration.
				currentTransform = TimeValue.ofRate(1, frameRate);
				layerTransform = frameRate.getTimeBase();
			}
		}

		writeHeader();
	}

	@Override
	public void writeGroup(ContainerResult item) {
		layer = item.getMetaData();
		DescriptiveMetaData meta = item.getDescriptiveMetaData();

		if((meta == null) || (meta.getMarkers().size() <= 0)) {
			// Skip item...
			pending = false;
			return;
		}
		// Only used for the title line here; the sheet name stays the options title.
		timecodeText = meta.getTitle();
		if(timecodeText == null) {
			timecodeText = FileUtils.removeExtension(item.getContent().getName());
		}

		writeContentInfo(item);
		// Failed items never read a frame rate, so their timecodes stay in TimeBase.DEFAULT.
		layerTransform = TimeBase.DEFAULT;

		writeHeader();
	}

	// ########################################
	@Override
	public void finish() {
		// These two rows separate consecutive items. ExportOptions.hasFooterRows reports them for
		// this layout.
		if(pending) {
			// Leave two empty rows after the item.
			row += 2;
		}

		super.finish();
	}

}
