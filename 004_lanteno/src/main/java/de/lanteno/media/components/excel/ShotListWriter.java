/*
 * Writes one worksheet per item that has markers. addVideoItem or addStillItem creates a sheet
 * named after the item, sizes its columns, and writes optional info rows and a header; each
 * following addTrack appends one marker row. The row cursor, current sheet, dirty flag and
 * timecode bases are shared inherited state, so tracks must follow their item call. Items without
 * markers, and other records, clear dirty, which makes their tracks write nothing.
 */
package de.lanteno.media.components.excel;

import de.lanteno.assets.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.assets.store.IndexStore;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaMetadata;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeFlag;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.export.MediaFormatter;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.processing.ContentRecord;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.i18n.Translations;
import de.lanteno.spreadsheet.ExcelUtil;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ShotListWriter extends AbstractExcelExport {

    /**
     * Title of the current item: the descriptive title, or one derived from the file path; written
     * by writeInfoRows.
     */
    String sheetTitle;

    /*
     * Constructors
     */
    public ShotListWriter(MediaInput input, ExportSettings settings, MetaDataCache exportContext) {
        super(input, settings, exportContext);
    }

    /*
     * Actions
     */
    @Override
    public void prepareFor(List<RegularFile> items) {
        super.prepareFor(items);
    }

    @Override
    public void addVideoItem(VideoRecord content) {
        clip = content.getMetadata();
        DescriptiveMetaData clip2 = content.getDescriptiveMetadata();

        if ((clip2 != null) && (clip2.getMarkers().size() > 0)) {  // Don't create empty sheet
            sheetTitle = clip2.getTitle();
            if (sheetTitle == null) {
                sheetTitle = IndexStore.titleOf(content.getItem().getPath());
            }
            // reset must follow createSheet because it sizes the new sheet's columns;
            // writeInfoRows and writeHeaderRow then advance row from its current value.
            createSheet(sheetTitle);
            reset();
            writeInfoRows(content);
            // Timecodes use TimeBase.DEFAULT unless the video reports a frame rate. A stream with
            // a rate sets timeBase to one frame's duration and picks the matching timecode base,
            // and addTrack uses both.
            timecodeRef = TimeBase.DEFAULT;
            if ((clip != null)) {
                MediaStream videoInfo = clip.getVideoStream();
                if ((videoInfo != null) && videoInfo.hasFrameRate()) {
                    if (videoInfo.getFrameRate() != null) {
                        FrameRate frameRate = videoInfo.getFrameRate();
                        timeBase = frameRate.getFrameDuration();
                        timecodeRef = TimeBase.forRate(frameRate.getRate());
                    }
                }
            }
            writeHeaderRow();
        } else {
            dirty = false;
        }
    }

    @Override
    public void addStillItem(VideoRecord content) {
        clip = content.getMetadata();
        DescriptiveMetaData clip2 = content.getDescriptiveMetadata();

        if ((clip2 != null) && (clip2.getMarkers().size() > 0)) {  // Don't create empty sheet
            sheetTitle = clip2.getTitle();
            if (sheetTitle == null) {
                sheetTitle = IndexStore.titleOf(content.getItem().getPath());
            }
            createSheet(sheetTitle);
            reset();
            writeInfoRows(content);
            timecodeRef = TimeBase.DEFAULT;
            writeHeaderRow();
        } else {
            dirty = false;
        }
    }

    @Override
    public void addOtherItem(PictureRecord content) {
        // Other records never get a sheet; clearing dirty makes the following addTrack calls write
        // nothing.
        dirty = false;
    }

    @Override
    public void addTrack(Marker marker, MediaBuffer profiler, MediaBuffer altProfile) {
        // Column cursor: each shown column takes the next index, so with start hidden the end
        // timecode lands in column 0.
        int xNext = 0;

        if (dirty) {
            AvMetadata start = marker.getStart();
            // For a positive duration the end moves back by timeBase; a zero-duration marker keeps
            // its end, so its start and end cells match.
            AvMetadata stop = marker.getEnd()
                    .minus(marker.getDuration().isGreaterThan(AvMetadata.ZERO) ? timeBase : AvMetadata.ZERO);

            // Times pass through applyOffset, then become a frame count and a Timecode at
            // timecodeRef, so the cell shows frame-based timecode text.
            if (settings.isShowStart()) {
                ExcelUtil.writeCell(sheet, row, xNext,
                        Timecode.fromFrames(timecodeRef, timecodeRef.toFrames(applyOffset(start)), new TimecodeFlag[0]).toString(),
                        shadedStyle);
                // The row is raised to ROW_HEIGHT only in this branch, so a row without a start
                // column keeps its default height even when an end thumbnail is drawn.
                sheet.getRow(row).setHeight(CellStyle2.ROW_HEIGHT);
                if (settings.isShowStartThumbnail()) {
                    // The size argument is the font size times 1.3, for example 13.0 for the
                    // default size 10.
                    addThumbnail(profiler, xNext, row, settings.getStyleSettings().getFontSize() * 1.3f);
                }
                xNext += 1;
            }
            if (settings.isShowEnd()) {
                ExcelUtil.writeCell(sheet, row, xNext,
                        Timecode.fromFrames(timecodeRef, timecodeRef.toFrames(applyOffset(stop)), new TimecodeFlag[0]).toString(),
                        shadedStyle);
                if (settings.isShowEndThumbnail()) {
                    // The end thumbnail uses the alternate picture when one is given; otherwise it
                    // repeats the start picture.
                    if (altProfile != null) {
                        addThumbnail(altProfile, xNext, row, settings.getStyleSettings().getFontSize() * 1.3f);
                    } else {
                        addThumbnail(profiler, xNext, row, settings.getStyleSettings().getFontSize() * 1.3f);
                    }
                }
                xNext += 1;
            }
            if (settings.isShowTitle()) {
                ExcelUtil.writeCell(sheet, row, xNext++, marker.getTitle(), shadedStyle);
            }
            if (settings.isShowDescription()) {
                // The description is written into the cell and again through writeRowCell with
                // extendBy: 5000 * 2 = 10000 beside a title in a shot list, or 15000 without one.
                ExcelUtil.writeCell(sheet, row, xNext, marker.getDescription(), shadedStyle);

                int maxLength = settings.getMaxLength();
                int extendBy = settings.isShowTitle() ? (maxLength * 2) : (maxLength * 3);

                Row cellRow = sheet.getRow(row);
                ExcelUtil.writeRowCell(cellRow, extendBy, marker.getDescription());
            }
            // Advances only for written rows, so markers of skipped items leave row unchanged.
            row++;
        }
    }

    /*
     * Internal methods
     */
    // Number of data columns shown
    @Override
    int rowCount() {
        // Ranges from 0 to 4; writeInfoRows merges the notes cell across columns 0 to this count
        // minus one.
        return (settings.isShowStart() ? 1 : 0)
                + (settings.isShowEnd() ? 1 : 0)
                + (settings.isShowTitle() ? 1 : 0)
                + (settings.isShowDescription() ? 1 : 0);
    }

    void reset() {
        // The width comes from the layout row width and the font size; XSSF sheets get 93% of it,
        // so a width of 1000 becomes 930.
        float width = ExcelUtil.columnWidth(settings.getRowWidth(), settings.getStyleSettings().getFontSize());
        if (sheet instanceof XSSFSheet) {
            width = width * 0.93f;
        }
        // Only timecode columns with thumbnails get the picture width and advance the index here.
        int xNext = 0;
        if (settings.isShowStart() && settings.isShowStartThumbnail()) {
            sheet.setColumnWidth(xNext++, (int) width);
        }
        if (settings.isShowEnd() && settings.isShowEndThumbnail()) {
            sheet.setColumnWidth(xNext++, (int) width);
        }
        if (settings.isShowTitle() || settings.isShowDescription()) {
            if (settings.isShowTitle() && settings.isShowDescription()) {
                // With both text columns, the index is advanced first so the column after the
                // title gets twice the max length; with one, the current index gets three times,
                // for example 15000 for a shot list.
                sheet.setColumnWidth(++xNext, settings.getMaxLength() * 2);
            } else {
                sheet.setColumnWidth(xNext, settings.getMaxLength() * 3);
            }
        }
    }

    /*
     * Writes the optional title, notes, timecode, duration and format
     * rows of an item.
     */
    void writeInfoRows(ContentRecord content) {

        if (settings.isShowItemTitle()) {
            // Info lines go into column 0 with auto-fitted height; the title, notes and format
            // lines are each followed by a separator row.
            ExcelUtil.writeCell(sheet, row, 0, sheetTitle, titleStyle);
            ExcelUtil.setAutoHeight(sheet.getRow(row++));
            ExcelUtil.writeSeparator(sheet, row++, cellStyle);
        }

        DescriptiveMetaData clip2 = content.getDescriptiveMetadata();

        if (settings.isShowNotes() && ((clip2 != null) && (clip2.getNotes() != null))) {
            ExcelUtil.writeCell(sheet, row, 0, clip2.getNotes(), cellStyle);
            // Merging needs at least two data columns; with one or none the notes stay in column 0
            // alone.
            if (rowCount() > 1) {
                sheet.addMergedRegion(new CellRangeAddress(row, row, 0, rowCount() - 1));
            }
            int columWidth = (int) ExcelUtil.columnWidth(settings.getRowWidth(), settings.getStyleSettings().getFontSize());
            // Sums the widths of the shown columns: a start column with thumbnail, an end column
            // without one and a title give columWidth + 5000 + 15000 for a shot list.
            int colSpan = 0;
            if (settings.isShowStart()) {
                colSpan += settings.isShowStartThumbnail() ? columWidth : settings.getMaxLength();
            }
            if (settings.isShowEnd()) {
                colSpan += settings.isShowEndThumbnail() ? columWidth : settings.getMaxLength();
            }
            if (settings.isShowTitle() || settings.isShowDescription()) {
                colSpan += settings.getMaxLength() * 3;
            }
            ExcelUtil.writeRowCell(sheet.getRow(row++), colSpan, clip2.getNotes());
            ExcelUtil.writeSeparator(sheet, row++, cellStyle);
        }
        if (settings.isShowTimecode()) {
            // This cast requires the metadata to be an AvMetadataHolder or null whenever timecode
            // rows are on; null prints "-".
            AvMetadataHolder metadata = (AvMetadataHolder) content.getMetadata();
            Timecode startTime = null;
            if (metadata != null) {
                // Prefers the recorded start timecode and otherwise formats a zero offset.
                startTime = (metadata.getStartTimecode() != null)
                        ? metadata.getStartTimecode() : MediaFormatter.format(metadata, AvMetadata.ZERO);
            }

            ExcelUtil.writeCell(sheet, row, 0, Translations.translate("Timecode")
                    + ": " + ((startTime != null) ? startTime : "-"), noWrapStyle);
            ExcelUtil.setAutoHeight(sheet.getRow(row++));
        }
        if (settings.isShowDuration()) {
            AvMetadataHolder metadata = (AvMetadataHolder) content.getMetadata();
            Timecode duration = null;
            if (metadata != null) {
                duration = MediaFormatter.format(metadata, metadata.getDuration());
            }
            ExcelUtil.writeCell(sheet, row, 0, Translations.translate("MarkerExcelExport.Columns.Duration")
                    + ": " + ((duration != null) ? duration : "-"), noWrapStyle);
            ExcelUtil.setAutoHeight(sheet.getRow(row++));
        }
        if (settings.isShowFormat()) {
            // formatItemType falls back to the item's type name, or "-" if that lookup fails.
            String format = ExcelExportComponent.formatItemType(content.getItem(), (MediaMetadata) content.getMetadata());
            ExcelUtil.writeCell(sheet, row, 0, Translations.translate("MarkerExcelExport.Columns.Format")
                    + ": " + format, noWrapStyle);
            ExcelUtil.setAutoHeight(sheet.getRow(row++));
            ExcelUtil.writeSeparator(sheet, row++, cellStyle);
        }
    }

    void writeHeaderRow() {
        int xNext = 0;

        // Stores the header's row index in itemRow before row advances.
        itemRow = row;

        if (settings.isShowStart()) {
            ExcelUtil.writeCell(sheet, row, xNext++, Translations.translate("MarkerExcelExport.Columns.Start"), headerStyle);
        }
        if (settings.isShowEnd()) {
            ExcelUtil.writeCell(sheet, row, xNext++, Translations.translate("MarkerExcelExport.Columns.End"), headerStyle);
        }
        if (settings.isShowTitle()) {
            ExcelUtil.writeCell(sheet, row, xNext++, Translations.translate("MarkerExcelExport.Columns.Title"), headerStyle);
        }
        if (settings.isShowDescription()) {
            ExcelUtil.writeCell(sheet, row, xNext, Translations.translate("MarkerExcelExport.Columns.Description"), headerStyle);
        }
        // The header height is the header font size plus 8 points, for example 20 with the default
        // 12.
        sheet.getRow(row).setHeightInPoints(settings.getStyleSettings().getHeaderFontSize() + 8);
        row++;
    }
}
