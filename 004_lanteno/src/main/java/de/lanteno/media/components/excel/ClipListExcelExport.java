/*
 * Writes a clip list: one header row of the chosen columns, then one shaded row per item, with an
 * optional asset count and total duration above. prepareFor lays out the top rows and builds the
 * column list from the settings. Each ColumnSpec's writer finds its own column index through
 * forEachColumn and fills its cell at the shared row. Video and still items add their durations to
 * a running total, and video items are also checked for a common frame rate. save then sizes the
 * columns and fills the reserved total duration row before the workbook is written.
 */
package de.lanteno.media.components.excel;



import de.lanteno.media.components.export.excel.SheetExporter;
import de.lanteno.media.components.excel.sheet.SheetSettings;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.meta.AvMetadataHolder;
import de.lanteno.media.av.meta.MediaInfo;
import de.lanteno.media.av.meta.MediaStream;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.export.DescriptiveMetadata;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.export.MediaFormatter;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.processing.ContentRecord;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.i18n.Messages;
import de.lanteno.office.SheetUtils;
import de.lanteno.storage.ByteUnit;
import de.lanteno.storage.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.local.IndexStore;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.restlet.engine.util.AlphaNumericComparator;

public class ClipListExcelExport extends SheetExporter {

    /**
     * Columns in display order; their list positions are the sheet column indexes.
     */
    private List<ColumnSpec> columns = Lists.newArrayList();
    /**
     * Sum of the durations of video and still items, written out by writeTotalDuration.
     */
    private AvMetadata currentTimeBase = AvMetadata.ZERO;
    /**
     * Row reserved in prepareFor and filled only in save, once every duration is known.
     */
    private int totalDurationRow;
    /**
     * Frame rate of the first video stream seen; sameFormat is checked against it.
     */
    private FrameRate referenceFormat = null;
    /**
     * Stays true only while every video frame rate matches the reference and no still has been
     * added; once false, it never turns true again.
     */
    private boolean sameFormat = true;

    public ClipListExcelExport(MediaInput input, SheetSettings settings, MetaDataCache cache) {
        super(input, settings, cache);
    }

    @Override
    public void prepareFor(List<RegularFile> items) {
        // The parent call runs first, so any settings it switches off are already off when the
        // columns are built.
        super.prepareFor(items);

        // create main sheet
        createSheet(settings.getTitle());

        // asset count
        if (settings.isAssetCount()) {
            SheetUtils.setCell(
                sheet,
                row++,
                0,
                Messages.get("ExcelExport.ClipList.AssetCount", items.size()),
                noWrapStyle);
        }

        if (settings.isTotalDuration()) {
            // Only the row index is reserved here; writeTotalDuration fills it.
            totalDurationRow = row++;
        }

        if (settings.isAssetCount() || settings.isTotalDuration()) {
            SheetUtils.createStyledRow(sheet, row++, cellStyle);
        }

        // Keeps the header off row 0 when no title, count or duration rows were written. Example:
        // with info rows, asset count and total duration, rows 0 to 4 hold the title, a blank row,
        // the count, the total and a blank row, so the header lands on row 5.
        if (row == 0) {
            SheetUtils.createStyledRow(sheet, row++, cellStyle);
        }

        // Clearing first keeps columns from an earlier call out of the list.
        columns.clear();
        columns.addAll(createColumns());

        // print clip list header
        writeClipRows();
    }

    @Override
    public void addVideoItem(VideoRecord el) {
        writeItemRow(el);

        AvMetadataHolder metadata = el.getMetadata();

        if (metadata != null) {
            // accumulate durations
            currentTimeBase = currentTimeBase.plus(metadata.getDuration());

            // The first frame rate seen becomes the reference. A null rate, or one that does not
            // match, sets sameFormat to false. The short circuit keeps referenceFormat.matches
            // from running when both are null. Items without a video stream leave the flag
            // unchanged.
            if (sameFormat) {
                MediaStream stream = metadata.getVideoStream();

                if (stream != null) {
                    FrameRate format = stream.getFrameRate();

                    if (referenceFormat == null) {
                        referenceFormat = format;
                    }

                    // format check
                    sameFormat = format != null && referenceFormat.matches(format);
                }
            }
        }
    }

    @Override
    public void addStillItem(VideoRecord el) {
        writeItemRow(el);
        // Any still forces the total duration into millisecond form.
        sameFormat = false;

        // accumulate durations
        AvMetadataHolder metadata = el.getMetadata();

        if (metadata != null) {
            currentTimeBase = currentTimeBase.plus(metadata.getDuration());
        }
    }

    @Override
    public void addOtherItem(PictureRecord el) {
        // Other items get a row but add nothing to the total or to the format check.
        writeItemRow(el);
    }

    @Override
    public void addTrack(Marker track, MediaBuffer spec, MediaBuffer profile) { }

    @Override
    int rowCount() {
        // The column count, which finishSheet uses as the width of the border area.
        return columns.size();
    }

    @Override
    public Void save() {
        // Both steps must come before super.save writes the workbook. autoSizeColumn measures the
        // cells already present, so all rows must be written by now.
        applyColumnWidths();

        writeTotalDuration();

        return super.save();
    }

    private void writeItemRow(ContentRecord el) {
        // Creates a shaded row at the current row index without advancing row; each column writer
        // then fills its own cell in it.
        SheetUtils.createStyledRow(sheet, row, shadedStyle);

        columns.forEach(col -> col.write(el));
    }

    private void writeClipRow(ColumnSpec spec) {
        // The header label comes from the message key plus the enum name, e.g.
        // ExcelExport.ClipList.Columns.FILE_SIZE.
        forEachColumn(spec.getColumn(), (col, i) ->
            SheetUtils.setCell(
                sheet,
                row,
                i,
                Messages.get("ExcelExport.ClipList.Columns." + spec.getColumn().name()),
                headerStyle)
        );
    }

    private void applyColumnWidths() {
        columns.forEach(col -> {
            // ColumnSpec does not override equals, so indexOf matches by identity and each spec
            // finds its own position.
            int index = columns.indexOf(col);

            // Auto-width columns fit their content; the others get their fixed width in POI's
            // 1/256-character units.
            if (col.isAutoWidth()) {
                sheet.autoSizeColumn(index);
            } else {
                sheet.setColumnWidth(index, col.getWidth());
            }
        });
    }

    private void writeTotalDuration() {
        if (settings.isTotalDuration()) {
            // write total duration
            String timecode = null;

            // With one shared frame rate, the total is a timecode at that rate. Otherwise a
            // positive total is formatted as a millisecond timecode whose last colon becomes a
            // dot, so a string ending ":12:34" ends ":12.34". sameFormat with no reference (no
            // video stream seen) also takes the millisecond branch. A zero total in that branch
            // leaves timecode null, which prints "-".
            if (sameFormat && referenceFormat != null) {
                timecode = Timecode.of(referenceFormat, currentTimeBase.getValue()).format();

            } else if (currentTimeBase != null && currentTimeBase.isGreaterThan(AvMetadata.ZERO)) {
                timecode = Timecode.of(TimeBase.MILLIS, currentTimeBase.getValue()).format();

                int i = timecode.lastIndexOf(":");

                if (i > -1) {
                    timecode =
                        timecode.substring(0, i) + "." +
                        timecode.substring(i + 1, timecode.length());
                }
            }

            SheetUtils.setCell(
                sheet,
                totalDurationRow,
                0,
                Messages.get("ExcelExport.ClipList.TotalDuration", timecode != null ? timecode : "-"),
                noWrapStyle);
        }
    }

    private void writeClipRows() {
        // itemRow marks the header row, where the borders start.
        itemRow = row;

        columns.forEach(this::writeClipRow);

        // The header row is the header font size plus 8 points high, e.g. 18 points for a 10-point
        // header font.
        sheet.getRow(row)
            .setHeightInPoints(settings.getStyleSettings().getHeaderFontSize() + 8);

        row++;
    }

    /**
     * The order of these checks fixes the column order in the sheet. Title, file path and
     * description take the configured column width, tags half of it, and the thumbnail a width
     * derived from the thumbnail and font sizes. All others use -1 and are auto-sized in save.
     */
    private List<ColumnSpec> createColumns() {
        List<ColumnSpec> cols = Lists.newArrayList();

        if (settings.isThumbnail()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.THUMBNAIL,
                    (int) SheetUtils.toColumnWidth(settings.getThumbnailWidth(), settings.getStyleSettings().getFontSize()),
                    thumbnailColumn(ClipColumn.THUMBNAIL, ContentRecord::getThumbnail)));
        }

        if (settings.isTitle()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.TITLE,
                    settings.getColumnWidth(),
                    metadataColumn(ClipColumn.TITLE, DescriptiveMetadata::getTitle)));
        }

        if (settings.isFile()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.FILE,
                    textColumn(ClipColumn.FILE, el -> el.getItem().getName())));
        }

        if (settings.isFilePath()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.FILE_PATH,
                    settings.getColumnWidth(),
                    textColumn(ClipColumn.FILE_PATH, el -> IndexStore.toFile((MediaInput) el.getItem()).getAbsolutePath())));
        }

        if (settings.isFileSize()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.FILE_SIZE,
                    textColumn(ClipColumn.FILE_SIZE, el -> {
                // An IOException is logged and null returned, which writeCell shows as "-".
                try {
                    long l = el.getItem().getSize();

                    return ByteUnit.forBytes(l).format(l, 2);

                } catch (IOException ex) {
                    log.error("Could not access file size of item {}", LogFormatter.describe((Object) el.getItem()), ex);
                }

                return null;
            })));
        }

        if (settings.isDescription()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.DESCRIPTION,
                    settings.getColumnWidth(),
                    metadataColumn(ClipColumn.DESCRIPTION, DescriptiveMetadata::getDescription)));
        }

        if (settings.isFrameRate()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.FRAME_RATE,
                    timecodeColumn(ClipColumn.FRAME_RATE, m -> {
                        // Items without a video stream yield null, shown as "-".
                        MediaStream stream = m.getVideoStream();

                        return stream != null ? MediaFormatter.formatFrameRate(stream.getFrameRate(), stream.getScanMode()) : null;
                    })));
        }

        if (settings.isFormat()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.FORMAT,
                    textColumn(ClipColumn.FORMAT, el -> FormatLabels.describe(el.getItem(), (MediaInfo) el.getMetadata()))));
        }

        // The clip's own timecode wins; without one, a timecode is computed from the metadata at
        // zero.
        if (settings.isTimecode()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.TIMECODE,
                    timecodeColumn(ClipColumn.TIMECODE,
                        m -> m.getTimecode() != null ? m.getTimecode().format() : MediaFormatter.toTimecode(m, AvMetadata.ZERO).format())));
        }

        if (settings.isDuration()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.DURATION,
                    timecodeColumn(ClipColumn.DURATION, m ->
                        m.getDuration() != null ? MediaFormatter.toTimecode(m, m.getDuration()).format() : null)));
        }

        if (settings.isRating()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.RATING,
                    metadataColumn(ClipColumn.RATING, cl -> cl.getRating().getText())));
        }

        if (settings.isReel()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.REEL,
                    metadataColumn(ClipColumn.REEL, DescriptiveMetadata::getReel)));
        }

        if (settings.isScene()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.SCENE,
                    metadataColumn(ClipColumn.SCENE, DescriptiveMetadata::getScene)));
        }

        if (settings.isShot()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.SHOT,
                    metadataColumn(ClipColumn.SHOT, DescriptiveMetadata::getShot)));
        }

        if (settings.isTake()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.TAKE,
                    metadataColumn(ClipColumn.TAKE, DescriptiveMetadata::getTake)));
        }

        // The dates flag adds two columns, created and modified.
        if (settings.isDates()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.DATE_CREATED,
                    textColumn(ClipColumn.DATE_CREATED, el -> {
                try {
                    return formatDateTime(el.getItem().getCreationTime().toInstant());

                } catch (IOException ex) {
                    log.warn("Could not access creation date of item {}", LogFormatter.describe((Object) el.getItem()), ex);
                }

                return null;
            })));
        }

        if (settings.isDates()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.DATE_MODIFIED,
                    textColumn(ClipColumn.DATE_MODIFIED, el -> {
                try {
                    return formatDateTime(el.getItem().getLastModified().toInstant());

                } catch (IOException ex) {
                    log.warn("Could not access last modified date of item {}", LogFormatter.describe((Object) el.getItem()), ex);
                }

                return null;
            })));
        }

        if (settings.isDateRecorded()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.DATE_RECORDED,
                    textColumn(ClipColumn.DATE_RECORDED, el -> {
                // Only AV metadata has an acquisition time. A negative value means unknown, and
                // both that case and non-AV metadata give "-".
                if (el.getMetadata() instanceof AvMetadataHolder) {
                    long l = ((AvMetadataHolder) el.getMetadata()).getAcquisitionTime();

                    if (l > -1) {
                        return formatDateTime(Instant.ofEpochMilli(l));
                    }

                    log.debug("Acquisition timestamp of item {} unknown", LogFormatter.describe((Object) el.getItem()));
                } else {
                    log.trace("Cannot get acquisition timestamp of picture item {}", LogFormatter.describe((Object) el.getItem()));
                }

                return null;
            })));
        }

        // Tag names are sorted with an alphanumeric comparator and joined with ", ".
        if (settings.isTags()) {
            cols.add(
                new ColumnSpec(
                    ClipColumn.TAGS,
                    settings.getColumnWidth() / 2,
                    metadataColumn(ClipColumn.TAGS,
                        cl -> cl.getTags()
                            .stream()
                            .map(Tag::getName)
                            .sorted((t1, t2) -> new AlphaNumericComparator().compare(t1, t2))
                            .collect(Collectors.joining(", ")))));
        }

        return cols;
    }

    /**
     * Finds the first column of the given kind and passes it along with its index. If that kind is
     * not in the list, the consumer is never called, so writers of absent columns do nothing.
     */
    private void forEachColumn(ClipColumn clipColumn, BiConsumer<ColumnSpec, Integer> consumer) {
        columns.stream()
            .filter(col -> clipColumn.equals(col.getColumn()))
            .findFirst()
            .ifPresent(col -> consumer.accept(col, columns.indexOf(col)));
    }

    /**
     * The cell is first written empty and shaded so it is styled even without an image. The
     * thumbnail itself is only queued, at zero offset, and placed by finishSheet.
     */
    private Consumer<ContentRecord> thumbnailColumn(
            ClipColumn clipColumn,
            Function<ContentRecord, MediaBuffer> thumbnailFromEl)
    {
        return el -> forEachColumn(clipColumn, (col, i) -> {
            SheetUtils.setCell(sheet, row, i, "", shadedStyle);

            MediaBuffer p = thumbnailFromEl.apply(el);

            if (p != null) {
                tryAddThumbnail(el.getItem(), p, i, row, 0);
            }
        });
    }

    private Consumer<ContentRecord> textColumn(ClipColumn clipColumn, Function<ContentRecord, String> textFromEl) {
        return el -> forEachColumn(clipColumn, (col, i) -> writeCell(col, textFromEl.apply(el), row, i));
    }

    /**
     * A record without descriptive metadata gives null, shown as "-".
     */
    private Consumer<ContentRecord> metadataColumn(ClipColumn clipColumn, Function<DescriptiveMetadata, String> textFromMd) {
        return el -> forEachColumn(clipColumn, (col, i) -> {
            DescriptiveMetadata md = el.getDescriptiveMetadata();

            writeCell(col, md != null ? textFromMd.apply(md) : null, row, i);
        });
    }

    /**
     * Metadata that is not an AvMetadataHolder gives null, shown as "-".
     */
    private Consumer<ContentRecord> timecodeColumn(ClipColumn clipColumn, Function<AvMetadataHolder, String> textFromMd) {
        return el -> forEachColumn(clipColumn, (col, i) -> {
            Object md = el.getMetadata();

            writeCell(col, md instanceof AvMetadataHolder ? textFromMd.apply((AvMetadataHolder) md) : null, row, i);
        });
    }

    /**
     * Null or empty text becomes "-". Row height is fitted to the text only for fixed-width
     * columns, because auto-width ones are sized later in save.
     */
    private void writeCell(ColumnSpec col, String text, int row, int column) {
        if (Strings.isNullOrEmpty(text)) {
            text = "-";
        }

        SheetUtils.setCell(sheet, row, column, text, shadedStyle);

        if (!col.isAutoWidth()) {
            SheetUtils.fitRowHeightToText(sheet.getRow(this.row), sheet.getColumnWidth(column), text);
        }
    }
}
