/*
 * Lays out markers as a shot list. writeItem or writeGroup opens a sheet named after the item and
 * sets column widths. It then writes the optional title, description, timecode, duration and
 * format lines, followed by the column header row. writeClip then adds one row per marker. Enabled
 * columns appear in the order start, end, title, description, each toggled in ExportOptions. The
 * inherited sheet, row cursor, pending flag, styles, layerTransform and currentTransform carry
 * state from the header calls into writeClip, so an item's header must be written before its
 * markers.
 */
package de.lanteno.media.components.export.excel;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.ContentRecord;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.f.SheetUtils;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Writes the markers as a shot list, one sheet per item.
 */
public class ShotListTableWriter
        extends SheetExporter {

	/**
	 * Item title, or the file name without extension when the metadata has no title. It names the
	 * sheet here and fills the title line.
	 */
	String timecodeText;

	// ########################################
	public ShotListTableWriter(IoSource source, ExportOptions settings2, MediaMetadataCache pointFactory2) {
		super(source, settings2, pointFactory2);
	}

	@Override
	public void prepareItems(List<RegularFile> items) {
		super.prepareItems(items);
	}

	// ########################################
	// Starts a sheet named after the item, sets the column widths (see reset()),
	// then writes the item info and the column headers.
	@Override
	public void writeItem(ContainerResult item) {
		layer = item.getMetaData();
		DescriptiveMetaData meta = item.getDescriptiveMetaData();


		if((meta == null) || (meta.getMarkers().size() <= 0)) {
			// Skip item...
			pending = false;
			return;
		}

		timecodeText = meta.getTitle();
		if(timecodeText == null) {
			timecodeText = FileUtils.removeExtension(item.getContent().getName());
		}

		// Each item gets its own sheet; reset then sets the column widths on that new sheet.
		startSheet(timecodeText);
		reset();

		writeContentInfo(item);
		// Timecodes use TimeBase.DEFAULT unless the main video stream has a frame rate.
		layerTransform = TimeBase.DEFAULT;

		if(layer != null) {
			VideoStream video = layer.getMainVideoStream();
			if(video != null && video.getFrameRate() != null) {
				FrameRate frameRate = video.getFrameRate();
				// Sets one frame at the stream's rate. Without a frame rate this assignment is
				// skipped and the field keeps its earlier value.
				currentTransform = TimeValue.ofRate(1, frameRate);
				layerTransform = frameRate.getTimeBase();
			}
		}

		writeHeader();
	}

	@Override
	public void writeGroup(ContainerResult item) {
		// Same layout as writeItem, except no frame rate is read, so timecodes stay in
		// TimeBase.DEFAULT.
		layer = item.getMetaData();
		DescriptiveMetaData meta = item.getDescriptiveMetaData();

		if((meta == null) || (meta.getMarkers().size() <= 0)) {
			// Skip item...
			pending = false;
			return;
		}

		timecodeText = meta.getTitle();
		if(timecodeText == null) {
			timecodeText = FileUtils.removeExtension(item.getContent().getName());
		}

		startSheet(timecodeText);
		reset();

		writeContentInfo(item);
		layerTransform = TimeBase.DEFAULT;

		writeHeader();
	}

	@Override
	public void writeSummary(PictureRecord group) {
		// Ends the current item; writeClip adds no rows until pending is set again.
		pending = false;
	}

	// ########################################
	@Override
	public void writeClip(Marker item, MediaBuffer start, MediaBuffer end) {
		// Markers of skipped or finished items add no row.
		if( ! pending) {
			return;
		}

		int column = 0;
		TimeValue startTime = item.getTimestamp();
		TimeValue endTime = item.getEnd();

		// Shows the last frame inside the marker instead of the first frame after it. At 25 fps, a
		// marker ending at 4 s ends at 3.96 s, which is frame 99. Zero-length markers keep their
		// end unchanged.
		if(item.getDuration().isGreaterThan(TimeValue.ZERO)) {
			endTime = endTime.minus(currentTransform);
		}
		else {
			endTime = endTime.minus(TimeValue.ZERO);
		}

		if(settings.getStartColumn().get()) {
			// The time is passed through the inherited applyTransform, converted to the layer's
			// time base, and its tick count becomes the timecode.
			String timecode = Timecode.ofTicks(layerTransform, applyTransform(startTime).convertTo(layerTransform).ticks).toString();
			SheetUtils.setCellText(this.sheet, row, column, timecode, this.fillStyle);
			// Only rows with a start column get this fixed height tall enough for an image.
			sheet.getRow(row).setHeight(ExcelStyle.ROW_HEIGHT);

			if(settings.getStartImage().get()) {
				// The last argument is the font size times 1.3, which is 13 with the default size
				// 10.
				queueImage(start, column, row, settings.getStyle().getFontSize() * 1.3f);
			}

			column++;
		}


		if(settings.getEndColumn().get()) {
			String timecodeEnd = Timecode.ofTicks(layerTransform, applyTransform(endTime).convertTo(layerTransform).ticks).toString();
			SheetUtils.setCellText(this.sheet, row, column, timecodeEnd, this.fillStyle);
			if(settings.getEndImage().get()) {
				// Falls back to the start buffer when no end buffer was supplied.
				if(end != null) {
					queueImage(end, column, row, settings.getStyle().getFontSize() * 1.3f);
				}
				else {
					queueImage(start, column, row, settings.getStyle().getFontSize() * 1.3f);
				}
			}
			column++;
		}

		if(settings.getTitleColumn().get()) {
			// The post-increment moves the description one column to the right of the title.
			SheetUtils.setCellText(this.sheet, row, column++, item.getTitle(), this.fillStyle);
		}

		if(settings.getDescriptionColumn().get()) {
			SheetUtils.setCellText(this.sheet, row, column, item.getDescription(), this.fillStyle);
			// Row height follows the description width, which matches reset: row limit times 2
			// beside a title, otherwise times 3. For a shot list that is 10000 or 15000.
			int columnLimit = settings.getRowLimit();
			int columnCount = ((settings.getTitleColumn().get()) ? 2 : 3);
			SheetUtils.autoSizeRow(sheet.getRow(row), (columnLimit * columnCount), item.getDescription());
		}

		row++;
	}

	// ########################################
	//
	@Override
	int columnCount() {
		// Counts the enabled text columns (0 to 4). writeContentInfo uses this count to merge the
		// description line across them.
		return ((settings.getStartColumn().get()) ? 1 : 0) +
				((settings.getEndColumn().get()) ? 1 : 0) +
				((settings.getTitleColumn().get()) ? 1 : 0) +
				((settings.getDescriptionColumn().get()) ? 1 : 0);
	}

    /**
     * Sets the column widths.
     */
	void reset() {
		// Converts the 200-pixel shot-list limit into column-width units at the style's font size.
		// .xlsx sheets then take 93 percent of that.
		float columnWidth = SheetUtils.pixelsToColumnWidth(settings.getColumnLimit(), settings.getStyle().getFontSize());
		if(sheet instanceof XSSFSheet) {
			// Narrower image columns for .xlsx sheets.
			columnWidth *= 0.93f;
		}

		int idx = 0;
		// An image width is set only when both the column and its image are enabled; other columns
		// keep the sheet's default width.
		if(settings.getStartColumn().get() && settings.getStartImage().get()) {
			sheet.setColumnWidth(idx++, (int)columnWidth);
		}

		if(settings.getEndColumn().get() && settings.getEndImage().get()) {
			sheet.setColumnWidth(idx++, (int)columnWidth);
		}

		if(settings.getTitleColumn().get() || settings.getDescriptionColumn().get()) {
			if(settings.getTitleColumn().get() && settings.getDescriptionColumn().get()) {
				// The description column follows the title column.
				sheet.setColumnWidth(++idx, (settings.getRowLimit() * 2));
			}
			else {
				// A lone title or description column gets three times the row limit, 15000 for a
				// shot list.
				sheet.setColumnWidth(idx++, (settings.getRowLimit() * 3));
			}
		}
	}


	// ########################################
	void writeContentInfo(ContentRecord content) {
		// Title
		if(settings.getTitleLine().get()) {
			// Title in header style, followed by a formatted blank row.
			SheetUtils.setCellText(this.sheet, row, 0, this.timecodeText, this.headerStyle);
			SheetUtils.resetRowHeight(sheet.getRow(row++));

			SheetUtils.formatRow(this.sheet, row++, this.defaultStyle);
		}

		// Description
		DescriptiveMetaData descriptive = content.getDescriptiveMetaData();
		// Written only when the option is on and the item actually has a description.
		if(settings.getDescriptionLine().get() && (descriptive != null && descriptive.getDescription() != null)) {
			SheetUtils.setCellText(this.sheet, row, 0, descriptive.getDescription(), this.defaultStyle);

			// merging cells
			if (columnCount() > 1) {
				// With a single column there is nothing to merge.
				this.sheet.addMergedRegion(new CellRangeAddress(row, row, 0, columnCount() - 1));
			}

			// The row height follows the width of all merged columns.
			int previewWidth = (int) SheetUtils.pixelsToColumnWidth(settings.getColumnLimit(), settings.getStyle().getFontSize());
			// Sums the widths of the merged columns. For example, start with image, end without
			// image, plus text columns gives previewWidth + 5000 + 15000 in a shot list.
			int descriptionWidth = 0;
			if(settings.getStartColumn().get()) {
				descriptionWidth += (settings.getStartImage().get()) ? previewWidth : settings.getRowLimit();
			}

			if(settings.getEndColumn().get()) {
				descriptionWidth += (settings.getEndImage().get()) ? previewWidth : settings.getRowLimit();
			}

			if(settings.getTitleColumn().get() || settings.getDescriptionColumn().get()) {
				descriptionWidth += (settings.getRowLimit() * 3);
			}

			SheetUtils.autoSizeRow(sheet.getRow(row++), descriptionWidth, descriptive.getDescription());

			SheetUtils.formatRow(this.sheet, row++, this.defaultStyle);

		}

		// Timecode
		if(settings.getTimecodeLine().get()) {
			// Uses the container's own timecode, else a range built from zero. Without metadata it
			// prints "-".
			MediaContainer meta = (MediaContainer) content.getMetaData();
			Timecode timecode = (meta == null) ? null :
					((meta.getTimecode() != null) ? meta.getTimecode() : MediaFormats.createTimeRange(meta, TimeValue.ZERO));

			SheetUtils.setCellText(this.sheet, row, 0, Localizer.translate("Timecode") + ": " + ((timecode != null) ? timecode : "-"), this.noWrapStyle);
			SheetUtils.resetRowHeight(sheet.getRow(row++));
		}

		// Duration
		if(settings.getDurationLine().get()) {
			MediaContainer meta = (MediaContainer) content.getMetaData();
			// Duration as a timecode range; "-" when there is no metadata.
			Timecode duration = (meta == null) ? null :
					MediaFormats.createTimeRange(meta, meta.getDuration());

			SheetUtils.setCellText(this.sheet, row, 0, Localizer.translate("MarkerExcelExport.Columns.Duration") + ": " + ((duration != null) ? duration : "-"), this.noWrapStyle);
			SheetUtils.resetRowHeight(sheet.getRow(row++));
		}

		// Format
		if(settings.getFormatLine().get()) {
			SheetUtils.setCellText(this.sheet, row, 0, Localizer.translate("MarkerExcelExport.Columns.Format") + ": " +
					MarkerExcelExporter2.formatMetadata(content.getContent(), (MediaObject) content.getMetaData()), this.noWrapStyle);
			SheetUtils.resetRowHeight(sheet.getRow(row++));
			// A blank formatted row separates the info lines from the column header.
			SheetUtils.formatRow(this.sheet, row++, this.defaultStyle);
		}
	}

	// ########################################
	void writeHeader() {
		// Setup dataRow...
		dataStartRow = row;

		// The header cells follow the same column order and toggles as writeClip, so the headings
		// line up with the data.
		int column = 0;
		if(settings.getStartColumn().get()) {
			SheetUtils.setCellText(this.sheet, row, column++, Localizer.translate("MarkerExcelExport.Columns.Start"), this.headingStyle);
		}

		if(settings.getEndColumn().get()) {
			SheetUtils.setCellText(this.sheet, row, column++, Localizer.translate("MarkerExcelExport.Columns.End"), this.headingStyle);
		}

		if(settings.getTitleColumn().get()) {
			SheetUtils.setCellText(this.sheet, row, column++, Localizer.translate("MarkerExcelExport.Columns.Title"), this.headingStyle);
		}

		if(settings.getDescriptionColumn().get()) {
			SheetUtils.setCellText(this.sheet, row, column, Localizer.translate("MarkerExcelExport.Columns.Description"), this.headingStyle);
		}

		// Header font size plus 8 points, which is 20 with the default size 12.
		sheet.getRow(row).setHeightInPoints(settings.getStyle().getHeaderFontSize() + 8);
		row++;
	}

}
