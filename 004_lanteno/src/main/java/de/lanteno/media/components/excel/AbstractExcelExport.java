/*
 * Base for spreadsheet exports of media items. The constructor picks the workbook type and builds
 * a fixed set of cell styles. prepareFor then trims the settings to the content found, createSheet
 * starts a sheet, and subclasses add one item at a time through the abstract add methods. The row
 * and itemRow counters are shared with subclasses: row is the next row to write, and itemRow is
 * the first row of the item table. Thumbnails are written to temporary JPEG files and queued;
 * finishSheet places them on the sheet, draws borders and resets per-sheet state, and save writes
 * the whole workbook to the input's output stream.
 */
package de.lanteno.media.components.excel;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.meta.AvMetadataHolder;
import de.lanteno.media.av.meta.FrameInfo;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.office.SheetUtils;
import de.lanteno.storage.MediaContent;
import de.lanteno.storage.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.WriteMode;
import de.lanteno.storage.local.IndexStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExcelExport {

    Logger log = LoggerFactory.getLogger(getClass());

    private final MediaInput input;
    final ExportSettings settings;
    private final MetaDataCache cache;
    /**
     * Set by prepareFor and null until it runs.
     */
    ContentTypeSummary contentFlags;

    private Workbook workbook;
    Sheet sheet;
    private Drawing drawing;
    CellStyle cellStyle;
    CellStyle noWrapStyle;
    CellStyle titleStyle;
    CellStyle shadedStyle;
    CellStyle headerStyle;

    /**
     * Current clip whose timecode applyClipTimecode adds; reset clears it.
     */
    AvMetadataHolder clip;
    AvMetadata timeBase = AvMetadata.ZERO;
    TimeBase timecodeRef;
    /**
     * Index of the next sheet row to write, restarted at 0 by createSheet.
     */
    int row;
    /**
     * First row of the item table; applyBorders starts every border range here.
     */
    int itemRow;
    /**
     * finishSheet places thumbnails and draws borders only while this is true, and reset sets it
     * back to true.
     */
    boolean dirty = true;

    /**
     * Thumbnails waiting for finishSheet; each entry owns a temporary file that finishSheet or
     * discard deletes.
     */
    private ArrayDeque<ThumbnailEntry> pendingThumbnails = new ArrayDeque<>();

    AbstractExcelExport(MediaInput input, ExportSettings settings, MetaDataCache cache) {
        this.input = input;
        this.settings = settings;
        this.cache = cache;

        // Explicit style settings are checked before the input's content type: an xls flag yields
        // the binary HSSF workbook and an xlsx flag the XML-based XSSF one. If neither matches,
        // construction fails with a RuntimeException. applyStyles creates its fonts and styles
        // from this workbook, so it must run after this choice.
        if (settings.getStyleSettings().isXls() || this.input.getContentType() == MediaContent.XLS) {
            workbook = new HSSFWorkbook();
        } else if (settings.getStyleSettings().isXlsx() || this.input.getContentType() == MediaContent.XLSX) {
            workbook = new XSSFWorkbook();
        } else {
            throw new RuntimeException("wrong target content type " + this.input.getContentType());
        }

        // apply styles
        applyStyles(settings.getStyleSettings());
    }

    /**
     * Builds five styles from three fonts, with cellStyle as the base: left and top aligned,
     * wrapping. noWrap, shaded and header clone the base, and title clones noWrap. cloneStyleFrom
     * copies the font as well, so title and header set their own bold font after cloning, and
     * noWrapStyle must exist before titleStyle copies it. The header also gets its own fill color
     * and is centered both ways.
     */
    private void applyStyles(StyleSettings styles) {
        Font defaultFont = workbook.createFont();
        defaultFont.setFontHeightInPoints(styles.getFontSize());
        defaultFont.setColor(styles.getFontColor().getIndex());
        defaultFont.setFontName(styles.getFontName());

        cellStyle = workbook.createCellStyle();
        cellStyle.setFont(defaultFont);
        cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        cellStyle.setWrapText(true);

        noWrapStyle = workbook.createCellStyle();
        noWrapStyle.cloneStyleFrom(cellStyle);
        noWrapStyle.setWrapText(false);

        shadedStyle = workbook.createCellStyle();
        shadedStyle.cloneStyleFrom(cellStyle);
        shadedStyle.setFillForegroundColor(styles.getShadingColor().getIndex());
        shadedStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

        Font headerFont = workbook.createFont();
        headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        headerFont.setFontHeightInPoints(styles.getFontSize());
        headerFont.setColor(styles.getHeaderFontColor().getIndex());
        headerFont.setFontName(styles.getFontName());

        Font titleFont = workbook.createFont();
        titleFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        titleFont.setFontHeightInPoints(styles.getHeaderFontSize());
        titleFont.setColor(styles.getFontColor().getIndex());
        titleFont.setFontName(styles.getFontName());

        titleStyle = workbook.createCellStyle();
        titleStyle.cloneStyleFrom(noWrapStyle);
        titleStyle.setFont(titleFont);

        headerStyle = workbook.createCellStyle();
        headerStyle.cloneStyleFrom(cellStyle);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(styles.getHeaderFillColor().getIndex());
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headerStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
    }

    /**
     * Starts a new sheet and resets row to 0; the drawing patriarch created here is the one
     * finishSheet uses to place thumbnails.
     */
    void createSheet(String name) {
        row = 0;
        sheet = SheetUtils.createSheet(workbook, name);
        // POI column widths count 1/256 of a character, while setDefaultColumnWidth takes whole
        // characters, hence the shift: a width of 5120 gives 20 characters.
        sheet.setDefaultColumnWidth(settings.getColumnWidth() >> 8);
        sheet.setDisplayGridlines(false);
        drawing = sheet.createDrawingPatriarch();

        sheet.getPrintSetup().setLandscape(settings.getStyleSettings().isLandscape());

        // The HSSFHeader codes set the font and size of the print header text.
        if (settings.isHeaderText()) {
            sheet.getHeader().setLeft(
                    HSSFHeader.font("Arial", "bold italic") + HSSFHeader.fontSize((short) 16) + settings.getTitle());
        }

        // With info rows the title takes row 0 and an empty styled row takes row 1, so further
        // content starts at row 2.
        if (settings.isInfoRows()) {
            SheetUtils.setCell(sheet, row, 0, settings.getTitle(), titleStyle);
            SheetUtils.fitRowHeight(sheet.getRow(row++));
            SheetUtils.createStyledRow(sheet, row++, cellStyle);
        }
    }

    /**
     * Only queues a thumbnail; nothing reaches the sheet until finishSheet. A null profile or one
     * without FrameInfo is skipped silently, and an IOException from the temp file or image write
     * escapes unchecked through SneakyThrows. Width and height are the frame size scaled by
     * SheetUtils; the margin is added to the horizontal offset and used alone as the vertical one.
     */
    @SneakyThrows
    void addThumbnail(MediaBuffer profile, int column, int imageRow, float offset) {
        if (profile == null) {
            return;
        }

        FrameInfo fi = profile.getInfo(FrameInfo.class);

        if (fi == null) {
            return;
        }

        // write thumbnail
        File tmpFile = File.createTempFile("tmp" + imageRow, ".jpg");

        cache.writeImage(profile, ContainerFormat.JPEG, IndexStore.fromFile(tmpFile));

        pendingThumbnails.add(new ThumbnailEntry(
                column,
                imageRow,
                SheetUtils.scaleImageSize(fi.getWidth()),
                SheetUtils.scaleImageSize(fi.getHeight()),
                offset + settings.getStyleSettings().getThumbnailMargin(),
                settings.getStyleSettings().getThumbnailMargin(),
                tmpFile));
    }

    /**
     * Same queuing as addThumbnail, but failure is reported instead of thrown. Missing FrameInfo
     * returns false, and so does an IOException, after it is logged and any temp file already
     * created is deleted. On success it returns the result of ArrayDeque.add, which is true.
     */
    boolean tryAddThumbnail(
            RegularFile item,
            @Nonnull MediaBuffer profile,
            int column,
            int imageRow,
            float offset)
    {
        FrameInfo fi = profile.getInfo(FrameInfo.class);

        if (fi == null) {
            return false;
        }

        // write thumbnail
        File tmpFile = null;

        try {
            tmpFile = File.createTempFile("tmp" + imageRow, ".jpg");

            cache.writeImage(profile, ContainerFormat.JPEG, IndexStore.fromFile(tmpFile));

        } catch (IOException e) {
            log.error("Could not write thumbnail to temp file for item {}", LogFormatter.describe((Object) item), e);

            // tmpFile is still null when createTempFile itself failed, so there is nothing to
            // delete.
            if (tmpFile != null && !tmpFile.delete()) {
                log.warn("Could not delete temporary thumbnail file for item {}", LogFormatter.describe((Object) item));
            }

            return false;
        }

        return pendingThumbnails.add(new ThumbnailEntry(
                column,
                imageRow,
                SheetUtils.scaleImageSize(fi.getWidth()),
                SheetUtils.scaleImageSize(fi.getHeight()),
                offset + settings.getStyleSettings().getThumbnailMargin(),
                settings.getStyleSettings().getThumbnailMargin(),
                tmpFile));
    }

    /**
     * Returns the template shifted by the current clip's timecode taken as a duration. With no
     * clip, or a clip without a timecode, the template comes back unchanged.
     */
    AvMetadata applyClipTimecode(AvMetadata metadataTemplate) {
        if (clip == null) {
            return metadataTemplate;
        }

        Timecode tc = clip.getTimecode();

        if (tc == null) {
            return metadataTemplate;
        }

        return metadataTemplate.plus(tc.toDuration());
    }

    /**
     * Borders span columns 0 to columnCount - 1 and rows itemRow to lastRow. Each enabled kind is
     * drawn in turn, so outer, bottom and grid borders can combine.
     */
    private void applyBorders(int columnCount, int lastRow, StyleSettings styles) {
        if (styles.hasOuterBorder()) {
            SheetUtils.drawOuterBorder(sheet, 0, itemRow, columnCount - 1, lastRow, styles.getBorderStyle(), styles.getBorderColor());
        }

        if (styles.hasBottomBorder()) {
            SheetUtils.drawBottomBorder(sheet, 0, itemRow, columnCount - 1, lastRow, styles.getBorderStyle(), styles.getBorderColor());
        }

        if (styles.hasGridBorders()) {
            SheetUtils.drawGridBorders(sheet, 0, itemRow, columnCount - 1, lastRow, styles.getBorderStyle(), styles.getBorderColor());
        }
    }

    /**
     * Restores per-sheet state so the next sheet starts with no clip and a zero time base.
     */
    private void reset() {
        dirty = true;
        timeBase = AvMetadata.ZERO;
        clip = null;
    }

    /**
     * Must run before items are added, since it switches off settings the content cannot fill.
     */
    public void prepareFor(List<RegularFile> items) {
        // check for content extent
        contentFlags = analyzeContent(items);

        // modify settings according to content type
        if (contentFlags.getOnlyStill()) {
            // With only stills, timing, counts, dimensions, codec and stream details are dropped.
            // An empty list also lands here, because the only-stills flag is checked first and is
            // true for no items.
            settings.setTimecode(false);
            settings.setCounts(false);
            settings.setDimensions(false);
            settings.setShading(false);
            settings.setResolution(false);
            settings.setAudioInfo(false);
            settings.setVideoInfo(false);
            settings.setCodec(false);
            settings.setBitrate(false);
        } else if (contentFlags.getOnlyAudio()) {
            // With only audio, frame-based values, duration and shading are dropped.
            settings.setFrames(false);
            settings.setKeyframes(false);
            settings.setDuration(false);
            settings.setShading(false);
        }

        // deactivate summary and timecode if only one clip or for a shot list with summary
        if (items.size() <= 1 || settings.isShotList() && settings.isSummary()) {
            // && binds tighter than ||, so summary and timecode are dropped for zero or one item,
            // or for a shot list that asked for a summary.
            settings.setSummary(false);
            settings.setTimecode(false);
        }
    }

    public void finishSheet() {
        // Thumbnails and borders are handled only while dirty; reset runs either way.
        if (dirty) {
            // write pending thumbnails
            while (pendingThumbnails.size() > 0) {
                // Each temp file is deleted in finally, whether or not the picture was added; a
                // failed add is only logged at debug level.
                ThumbnailEntry entry = pendingThumbnails.poll();

                try {
                    SheetUtils.addPicture(
                            sheet,
                            entry.column,
                            entry.row,
                            entry.width,
                            entry.height,
                            entry.offsetX,
                            entry.offsetY,
                            entry.file,
                            drawing);

                } catch (IOException ex) {
                    log.debug("could not write image to sheet {}; {}", entry, ex);

                } finally {
                    if (!entry.file.delete()) {
                        log.debug("could not delete image after processing. {}", entry);
                    }
                }
            }

            // rowCount supplies the number of columns passed to applyBorders.
            int nsk = rowCount();

            // A clip list moves row on by one before the borders are drawn, while a shot list
            // without summary ends its borders two rows earlier. Example: at row 12 a clip list
            // reaches 13 and its borders end at row 12; a shot list without summary at row 12 ends
            // at row 9.
            if (settings.isClipList()) {
                row++;
            }

            // render borders
            applyBorders(nsk, row - 1 - (settings.isShotList() && !settings.isSummary() ? 2 : 0), settings.getStyleSettings());
        }

        reset();
    }

    /**
     * Deletes the queued thumbnail files and the target file at the input's location.
     */
    public void discard() {
        pendingThumbnails.forEach(entry -> entry.file.delete());

        new File(input.getLocation().getPath()).delete();
    }

    /**
     * The workbook is written fully into memory, then the bytes are copied to the output opened in
     * overwrite mode; both streams close on exit. An IOException is rethrown unchecked via
     * SneakyThrows, and the Void result is always null.
     */
    @SneakyThrows
    public Void save() {
        try (
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream os = new BufferedOutputStream(input.openOutputStream(WriteMode.OVERWRITE)))
        {
            workbook.write(out);
            os.write(out.toByteArray());
        }

        return null;
    }

    public abstract void addVideoItem(VideoRecord record);

    public abstract void addStillItem(VideoRecord record);

    public abstract void addOtherItem(PictureRecord record);

    public abstract void addTrack(Marker track, MediaBuffer spec, MediaBuffer profile);

    /**
     * finishSheet uses this value as the column count of the border area.
     */
    abstract int rowCount();

    private ContentTypeSummary analyzeContent(List<RegularFile> items) {
        return new ContentTypeSummary(items);
    }

    /**
     * Uses the short localized date and time style in the JVM's default locale and zone; a null
     * time gives "-".
     */
    static String formatDateTime(Instant time) {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault());

        return time != null ? formatter.format(time) : "-";
    }
}
