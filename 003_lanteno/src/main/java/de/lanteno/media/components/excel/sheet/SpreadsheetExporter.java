/*
 * Builds an Excel workbook describing exported media assets. Subclasses supply the per-record row
 * writing and the start row of the current block. The constructor picks the legacy .xls or the
 * .xlsx workbook type and builds the shared cell styles. configure then scans the entries and
 * switches columns off in the shared options, and createSheet starts a sheet. After each asset's
 * rows are written, flush inserts the queued thumbnail images, draws borders and resets per-asset
 * state. save writes the finished workbook to the target, while discard removes the temporary
 * images and the target file. Subclasses share rowIndex, columnIndex, sheet, the styles and the
 * pending flag with this class.
 */
package de.lanteno.media.components.excel.sheet;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.file.FileUtils;
import de.lanteno.excel.SheetUtils;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;

import jakarta.annotation.Nonnull;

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

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SpreadsheetExporter {
    /**
     * Logs under the concrete subclass, because getClass is resolved at runtime.
     */
    Logger log = LoggerFactory.getLogger(getClass());
    private final ChannelSource source;
    /**
     * configure mutates these settings, so column choices made there are visible to every later
     * writer.
     */
    final SheetSettings options;
    private final MediaMetadataCache renderer;
    /**
     * Stays null until configure runs.
     */
    ContentTypeScan contentScan;
    private Workbook workbook;
    Sheet sheet;
    private Drawing drawing;

    // style
    CellStyle textStyle;
    CellStyle noWrapStyle;
    CellStyle headerStyle;
    CellStyle shadedStyle;
    CellStyle titleStyle;

    MediaFile mediaFile;
    RationalTime timeOffset = RationalTime.ZERO;
    TimeBase timebase;

    /**
     * Holds the next row to write. createSheet resets it to 0, and flush advances it by one for
     * clip lists.
     */
    int rowIndex;
    int columnIndex;

    /**
     * flush does its work only while this is true, and resetState sets it back to true after every
     * flush.
     */
    boolean pending = true;
    /**
     * Describes one image placement waiting for flush. The file is a temporary JPEG that flush or
     * discard deletes.
     */
    private static class Thumbnail {
        private final int column;
        private final int row;
        private final double width;
        private final double height;
        private final float offsetX;
        private final float offsetY;
        private final File file;

        Thumbnail(
                int column,
                int row,
                double width,
                double height,
                float offsetX,
                float offsetY,
                File file) {
            this.column = column;
            this.row = row;
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.file = file;
        }
    }

    /**
     * flush consumes this queue first in, first out, so images are inserted in the order they were
     * queued.
     */
    private ArrayDeque<Thumbnail> thumbnails = new ArrayDeque<>();

    SpreadsheetExporter(ChannelSource source, SheetSettings options, MediaMetadataCache renderer) {
        this.source = source;
        this.options = options;
        this.renderer = renderer;

        // The style flag or the target MIME type selects the format, and the .xls test comes
        // first. A style marked xlsx with an excel target MIME type therefore still gets an HSSF
        // workbook. Any other combination throws before any styles exist.
        if(options.getStyle().isXls()
                || this.source.getMimeType() == MimeType.excel) {
            workbook = new HSSFWorkbook();
        } else if(options.getStyle().isXlsx()
                || this.source.getMimeType() == MimeType.xlsx) {
            workbook = new XSSFWorkbook();
        } else {
            throw new RuntimeException("wrong target content type " + this.source.getMimeType());
        }
        // Styles must come after the workbook, because fonts and cell styles are created by and
        // belong to one workbook.
        applyStyles(options.getStyle());
    }

    private void applyStyles(SheetSettings.StyleSettings style) {
        // The body text font takes the title size rather than the header size.
        Font textFont = workbook.createFont();
        textFont.setFontHeightInPoints(style.getTitleSize());
        textFont.setColor(style.getBorderColor().getIndex());
        textFont.setFontName(style.getFontName());

        textStyle = workbook.createCellStyle();
        textStyle.setFont(textFont);
        textStyle.setAlignment(HorizontalAlignment.LEFT);
        textStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textStyle.setWrapText(true);

        // cloneStyleFrom copies the font, alignment and wrapping of textStyle, so textStyle must
        // be complete before any derived style is cloned from it.
        noWrapStyle = workbook.createCellStyle();
        noWrapStyle.cloneStyleFrom(textStyle);
        noWrapStyle.setWrapText(false);

        shadedStyle = workbook.createCellStyle();
        shadedStyle.cloneStyleFrom(textStyle);
        shadedStyle.setFillForegroundColor(style.getHeaderFont().getIndex());
        shadedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints(style.getTitleSize());
        titleFont.setColor(style.getFillColor().getIndex());
        titleFont.setFontName(style.getFontName());

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints(style.getHeaderSize());
        headerFont.setColor(style.getBorderColor().getIndex());
        headerFont.setFontName(style.getFontName());

        headerStyle = workbook.createCellStyle();
        // Starts from noWrapStyle so header cells never wrap, then swaps in the bold header font.
        headerStyle.cloneStyleFrom(noWrapStyle);
        headerStyle.setFont(headerFont);

        titleStyle = workbook.createCellStyle();
        titleStyle.cloneStyleFrom(textStyle);
        titleStyle.setFont(titleFont);
        titleStyle.setFillForegroundColor(style.getHeaderBorder().getIndex());
        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Overrides the LEFT and TOP alignment inherited from textStyle and centres the title both
        // ways.
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    /**
     * Starts a fresh sheet and resets the row counter. Any rows of an earlier sheet are not
     * touched.
     */
    void createSheet(String defaultName) {
        rowIndex = 0;
        sheet = SheetUtils.createSafeSheet(workbook, defaultName);
        // Shifting right by 8 divides by 256. For example, 2560 >> 8 gives a default width of 10
        // characters.
        sheet.setDefaultColumnWidth(options.maxCharacters() >> 8);
        sheet.setDisplayGridlines(false);
        // Created once per sheet; flush anchors every thumbnail image to this drawing.
        drawing = sheet.createDrawingPatriarch();
        sheet.getPrintSetup().setLandscape(options.getStyle().isUnderline());
        if(options.isShowHeader()) {
            // HSSFHeader codes set bold italic Arial at 16 points in front of the title text in
            // the left header section.
            sheet.getHeader().setLeft(
                    HSSFHeader.font("Arial", "bold italic")
                            + HSSFHeader.fontSize((short) 16)
                            + options.getTitle());
        }

        // Writes the title row and then a spacer row, so the data starts at row 2.
        if(options.isShowFooter()) {
            SheetUtils.writeCell(sheet, rowIndex, 0, options.getTitle(), headerStyle);
            SheetUtils.resetRowHeight(sheet.getRow(rowIndex++));
            // margin bottom
            SheetUtils.fitRow(sheet, rowIndex++, textStyle);
        }
    }

    /**
     * Does nothing when there is no frame or the frame has no FrameParameters. IOExceptions from
     * the temporary file or the image write escape unchecked.
     */
    @SneakyThrows
    void addThumbnail(MediaBuffer frame, int column, int row, float offset) {
        FrameParameters streamFrame;
        if(frame != null
                && ((streamFrame = frame.getExtension(FrameParameters.class)) != null)) {
            File image = File.createTempFile("tmp" + row, ".jpg");
            renderer.writeImage(frame, ContainerFormat.JPEG, FileUtils.toContent(image));
            // Converts the frame size from pixels to points. The X offset is the style column
            // width plus the given offset, and the Y offset is the column width alone. For
            // example, a column width of 5 and an offset of 2 give offsets of 7 and 5.
            thumbnails.add(new Thumbnail(
                    column,
                    row,
                    Units.pixelToPoints(streamFrame.getFrameSize().getWidth()),
                    Units.pixelToPoints(streamFrame.getFrameSize().getHeight()),
                    options.getStyle().getColumnWidth() + offset,
                    options.getStyle().getColumnWidth(),
                    image));
        }
    }

    /**
     * Works like addThumbnail but reports failure instead of throwing. It returns false when the
     * frame has no parameters or writing fails, and otherwise returns the result of
     * ArrayDeque.add, which is true.
     */
    boolean tryAddThumbnail(Entry item, @Nonnull MediaBuffer frame,
            int column, int row, float offset) {
        FrameParameters streamFrame =
                frame.getExtension(FrameParameters.class);
        if(streamFrame == null) return false;
        File image = null;
        try {
            image = File.createTempFile("tmp" + row, ".jpg");

            renderer.writeImage(frame, ContainerFormat.JPEG, FileUtils.toContent(image));
        } catch (IOException ioe) {
            log.error("Could not write thumbnail to temp file for item {}",
                    ObjectLabels.label(item), ioe);
            // image is non-null only if the temporary file was created, so a partly written file
            // is removed before returning.
            if(image != null && !image.delete()) {
                log.warn("Could not delete temporary thumbnail file for item {}",
                    ObjectLabels.label(item));
            }
            return false;
        }

        return thumbnails.add(new Thumbnail(
                column,
                row,
                Units.pixelToPoints(streamFrame.getFrameSize().getWidth()),
                Units.pixelToPoints(streamFrame.getFrameSize().getHeight()),
                options.getStyle().getColumnWidth() + offset,
                options.getStyle().getColumnWidth(),
                image));
    }

    // shifts the time by the media file's start timecode, if any
    RationalTime adjustForView(RationalTime time) {
        // safety fallback:
        if(mediaFile == null) {
            return time;
        }

        Timecode timecode = mediaFile.getTimecode();
        if(timecode == null) return time;

        // Adds the start timecode as a time offset. For example, 2 s with a timecode worth 3600 s
        // gives 3602 s.
        return time.plus(timecode.toRationalTime());
    }

    /**
     * Runs up to three border passes, each gated by its own style flag. Every pass covers columns
     * 0 through columnIndex and rows start-1 through end, which includes the row just above the
     * block.
     */
    private void drawBorders(int start, int end, SheetSettings.StyleSettings settings) {
        if(settings.isWrapText()) {
            SheetUtils.applyBorder(
                    sheet,
                    0,
                    this.columnIndex,
                    start - 1,
                    end,
                    settings.getBorderStyle(),
                    settings.getHeaderFill());
        }

        if(settings.isBold()) {
            SheetUtils.applyRightBorders(
                    sheet,
                    0,
                    this.columnIndex,
                    start - 1,
                    end,
                    settings.getBorderStyle(),
                    settings.getHeaderFill());
        }

        if(settings.isItalic()) {
            SheetUtils.applyBottomBorders(
                    sheet,
                    0,
                    this.columnIndex,
                    start - 1,
                    end,
                    settings.getBorderStyle(),
                    settings.getHeaderFill());
        }
    }

    /**
     * Clears only per-asset state. The row counter and the thumbnail queue are left as they are.
     */
    private void resetState() {
        this.pending = true;
        this.timeOffset = RationalTime.ZERO;
        this.mediaFile = null;
    }

    /**
     * Must run before rows are written, since it decides which columns exist by changing the
     * shared options.
     */
    public void configure(List<Entry> content) {
        contentScan = scanContentTypes(content);

        // This flag stays true only if every entry is an image or the list is empty. An empty list
        // therefore takes this branch.
        if(contentScan.hasNoAudio()) {
            // images only: clear time-based columns
            options.setTotalDuration(false);
            options.setTimecode(false);
            options.setDuration(false);
            options.setFrameRate(false);
            options.setDateRecorded(false);
            options.setReel(false);
            options.setScene(false);
            options.setShot(false);
            options.setTake(false);
        } else if(contentScan.hasNoVideo()) {
            // clear non-audio columns
            options.setResolution(false);
            options.setAspectRatio(false);
            options.setThumbnail(false);
            options.setFrameRate(false);
        }

        // A single asset, or a shot list that shows the author, gets no asset count or total
        // duration.
        if(content.size() <= 1 || (options.isShotList() && options.isShowAuthor())) {
            // don't write asset index columns for singles
            options.setAssetCount(false);
            options.setTotalDuration(false);
        }
    }

    public void flush() {
        if(pending) {
            Thumbnail thumb;
            // In the finally block each temporary file is deleted whether or not insertion worked,
            // so the queue is always drained.
            while(thumbnails.size() > 0) {
                thumb = thumbnails.poll();
                try {
                    SheetUtils.insertImageAt(sheet,
                            thumb.column,
                            thumb.row,
                            thumb.width,
                            thumb.height,
                            thumb.offsetX,
                            thumb.offsetY,
                            thumb.file,
                            drawing);
                } catch (Exception ioe) {
                    // insertImageAt rethrows its IOException unchecked
                    log.debug("could not write image to sheet {}; {}", thumb, ioe);
                } finally {
                    if(!thumb.file.delete()) {
                        log.debug("could not delete image after processing. {}", thumb);
                    }
                }
            }

            // The block starts at the subclass's lastRow. Clip lists first advance rowIndex so the
            // current row is included. Shot lists without the author drop two rows: with rowIndex
            // 12 the block ends at row 9.
            int from = lastRow();
            if(options.isClipList()) {
                rowIndex++;
            }
            int to = rowIndex -1;
            if(options.isShotList() && !options.isShowAuthor()) {
                to -=2;
            }
            drawBorders(from, to, options.getStyle());
        }
        resetState();
    }

    /**
     * Deletes the queued temporary images and the target file, ignoring the delete results. The
     * queue itself is not cleared.
     */
    public void discard() {
        thumbnails.forEach(t -> t.file.delete());
        new File(source.adapt(File.class).getPath()).delete();
    }

    /**
     * Serializes the whole workbook in memory first, then writes it in one go to the target opened
     * with OVERWRITE. Both streams close when the block ends.
     */
    @SneakyThrows
    public Void save() {
        try (ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                OutputStream out = new BufferedOutputStream(
                        source.openStream(OutputSink.OpenOption.OVERWRITE))) {
            workbook.write(tmp);
            out.write(tmp.toByteArray());
        }

        return null;
    }

    public abstract void onAVRecord(AVContentRecord record);

    public abstract void onAudioRecord(AVContentRecord record);

    public abstract void onPictureRecord(PictureContentRecord record);

    public abstract void onKeyFrame(Marker2 mark, MediaBuffer thumbnail, MediaBuffer keyframe);

    /**
     * Gives the first row of the current asset's block, which flush uses as the start of the
     * border range.
     */
    abstract int lastRow();

    private ContentTypeScan scanContentTypes(List<Entry> content) {
        return new ContentTypeScan(content);
    }

    /**
     * Classifies the entries' MIME types into the flags that configure uses to drop columns.
     */
    static class ContentTypeScan {
        private @Getter boolean video = false;
        private @Getter boolean audio = false;
        private @Getter boolean image = false;
        private boolean videoOnly = true;
        private boolean hasNoVideo = true;
        private boolean hasNoAudio = true;
        private Logger log = LoggerFactory.getLogger(getClass());

        public ContentTypeScan(List<Entry> content) {
            for(Entry entry : content) {
                // exit condition
                if(video && audio && image) {
                    break;
                }

                try {
                    // Video also clears hasNoAudio, so a video entry counts as possibly carrying
                    // audio, while videoOnly stays true.
                    if(entry.getMimeType().isVideo()) {
                        this.video = true;
                        this.hasNoVideo = false;
                        this.hasNoAudio = false;
                    } else if(entry.getMimeType().isAudio()) {
                        this.audio = true;
                        this.videoOnly = false;
                        this.hasNoAudio = false;
                    } else if(entry.getMimeType().isImage()) {
                        this.image = true;
                        this.videoOnly = false;
                        this.hasNoVideo = false;
                    } else {
                        // An unrecognised type clears all three negative flags, keeping every
                        // column.
                        this.videoOnly = false;
                        this.hasNoVideo = false;
                        this.hasNoAudio = false;
                    }
                } catch (RuntimeException ioe) {
                    log.warn("Unable to retrieve content type {}", entry);
                    this.videoOnly = false;
                    this.hasNoVideo = false;
                    this.hasNoAudio = false;
                }
            }
        }

        public boolean isVideoOnly() {
            return videoOnly;
        }

        public boolean hasNoVideo() {
            return hasNoVideo;
        }

        public boolean hasNoAudio() {
            return hasNoAudio;
        }
    }

    /**
     * Formats in the short localized date-time style using the JVM default locale and time zone,
     * and returns "-" for null. The formatter is rebuilt on every call.
     */
    static String formatDate(Instant value) {
        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault());

        return value != null
                ? formatter.format(value)
                : "-";
    }

}
