/*
 * Builds an Excel report from listener callbacks in one of two modes. onSourcesChanged must come
 * first, after setOutput and setOptions: it picks an HSSF (.xls) or XSSF (.xlsx) workbook and
 * creates the shared cell styles, and in clip-list mode it also builds the single sheet and its
 * header. In shot-list mode each source event opens a new sheet with title, scene and header rows,
 * and onSampleAdded appends one row per marker. In clip-list mode each source event writes one row
 * of the shared sheet. onFinish inserts the queued thumbnail pictures and draws borders, and
 * getResult serializes the workbook to the output; currentRow, firstDataRow, sheet and the picture
 * queue carry state between these calls.
 */
package de.lanteno.media.components.metadata;

import static de.lanteno.media.components.metadata.ExportColumn.*;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.excel.ExcelUtil;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsException;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExporter implements Listener
{
    /**
     * Column width in POI units of 1/256 of a character, so 5000 is about 19.5 characters; used
     * for columns without thumbnails and for the title column beside a description.
     */
    private static final int SMALL_COLUMN_WIDTH = 5000;
    /**
     * Row height in twips (1/20 point), so 1000 gives marker rows 50 points.
     */
    private static final short ROW_HEIGHT = 1000;

    final private int MAX_INT = Integer.MAX_VALUE;
    
    private CellStyle cellStyle;
    private CellStyle noWrapStyle;
    private CellStyle titleStyle;
    private CellStyle shadedStyle;
    private CellStyle headerStyle;
    /**
     * Row of the column header; the borders drawn in onFinish start here.
     */
    private int firstDataRow;
    /**
     * Next row to write on the current sheet; createSheet resets it to 0, and clip mode never
     * resets it.
     */
    private int currentRow;

    private Workbook workbook;
    private Sheet sheet;
    private Drawing drawing;
    /**
     * Keyed in reverse enum order, so iteration runs from TAGS to THUMBNAIL; autoSizeColumns
     * relies on this to remove columns from the highest index down.
     */
    private Map<ExportColumn, ColumnInfo> columns = new TreeMap<>( Collections.reverseOrder() );
    /**
     * Thumbnails are written to temporary JPEG files and queued here; onFinish inserts them and
     * deletes the files.
     */
    private ArrayDeque<PendingImage> pendingImages = new ArrayDeque<>();
    /**
     * Cleared when a shot-list item has no child items; then onSampleAdded writes nothing and
     * onFinish skips pictures and borders until resetState.
     */
    private boolean active = true;
    /**
     * Set only by onSourceReplaced; it suppresses border drawing in onFinish.
     */
    private boolean hasImages = false;
    private Logger logger = LoggerFactory.getLogger( ExcelExporter.class );
    @Inject private MediaCache thumbnailProvider;
    private IoSource output;
    private static final int LARGE_COLUMN_WIDTH = 10000;
    /**
     * Package-visible so ExcelExportLayout can read it; it must be set before onSourcesChanged.
     */
    ExportOptions options;

    /**
     * Tick base that marker times are converted into before they are formatted as timecodes.
     */
    private TimeBase timeFormat;
    /**
     * Video start offset; onSampleAdded subtracts it from a marker's end when the marker's offset
     * is after zero.
     */
    private Timestamp2 position = Timestamp2.ZERO;

    /**
     * Target of saveWorkbook; its content type also selects the workbook kind when options.format
     * does not.
     */
    public void setOutput( IoSource output )
    {
        this.output = output;
    }

    public void setOptions( ExportOptions options )
    {
        this.options = options;
    }

    @Override
    public ExportLayout createHandler()
    {
        return new ExcelExportLayout( this );
    }

    /**
     * Starts a new workbook and replaces any earlier one; the source lists are not read here.
     */
    @Override
    public void onSourcesChanged( List sources, List previousSources )
    {
        // XLS is tested first on both the option and the output type, so format XLS with an .xlsx
        // target still yields an HSSF workbook; if neither names a format, the export fails.
        if( (options.format == ExcelFormat.XLS) ||
                (output.getType() == ContentType2.XLS ) )
        {
            workbook = new HSSFWorkbook();

        } else if( (options.format == ExcelFormat.XLSX) ||
                (output.getType() == ContentType2.XLSX) )
        {
            workbook = new XSSFWorkbook();
        } else
        {
            throw new RuntimeException( "wrong target content type" );
        }

        // Every style below derives from this font through cellStyle clones, except the title and
        // header styles, which replace it.
        Font textFont = workbook.createFont();
        textFont.setFontHeightInPoints( options.fontSize );
        textFont.setColor( options.textColor.getIndex() );
        textFont.setFontName( options.fontName );

        // Base data style: left and top aligned and wrapping, so long text grows the row height.
        cellStyle = workbook.createCellStyle();
        cellStyle.setFont( textFont );
        cellStyle.setAlignment( CellStyle.ALIGN_LEFT );
        cellStyle.setVerticalAlignment( CellStyle.VERTICAL_TOP );
        cellStyle.setWrapText( true );

        // Same as cellStyle but on a single line; used for title rows and the format line.
        noWrapStyle = workbook.createCellStyle();
        noWrapStyle.cloneStyleFrom( cellStyle );
        noWrapStyle.setWrapText( false );

        // Data cells with a solid dataFillColor background; every marker and clip row uses it.
        shadedStyle = workbook.createCellStyle();
        shadedStyle.cloneStyleFrom( cellStyle );
        shadedStyle.setFillForegroundColor( options.dataFillColor.getIndex() );
        shadedStyle.setFillPattern( CellStyle.SOLID_FOREGROUND );

        // Bold header-row font in headerTextColor at the body font size.
        Font headerTitleFont = workbook.createFont();
        headerTitleFont.setBoldweight( Font.BOLDWEIGHT_BOLD );
        headerTitleFont.setFontHeightInPoints( options.fontSize );
        headerTitleFont.setColor( options.headerTextColor.getIndex() );
        headerTitleFont.setFontName( options.fontName );

        // Report title font, bold at headerFontSize (12 by default).
        Font reportTitleFont = workbook.createFont();
        reportTitleFont.setBoldweight( Font.BOLDWEIGHT_BOLD );
        reportTitleFont.setFontHeightInPoints( options.headerFontSize );
        reportTitleFont.setColor( options.textColor.getIndex() );
        reportTitleFont.setFontName( options.fontName );

        // Cloned from noWrapStyle so the title stays on one line; setFont then swaps in the larger
        // font.
        titleStyle = workbook.createCellStyle();
        titleStyle.cloneStyleFrom( noWrapStyle );
        titleStyle.setFont( reportTitleFont );

        // Column header cells are bold, filled with headerFillColor and centred both ways.
        headerStyle = workbook.createCellStyle();
        headerStyle.cloneStyleFrom( cellStyle );
        headerStyle.setFont( headerTitleFont );
        headerStyle.setFillForegroundColor( options.headerFillColor.getIndex() );
        headerStyle.setFillPattern( CellStyle.SOLID_FOREGROUND );
        headerStyle.setAlignment( CellStyle.ALIGN_CENTER );
        headerStyle.setVerticalAlignment( CellStyle.VERTICAL_CENTER );

        // Clip lists use one sheet for all sources, so it is built once here; shot lists build a
        // sheet per source event.
        if( options.mode == ExportMode.CLIPLIST )
        {
            createClipSheet();
        }
    }

    /**
     * In shot-list mode this starts a sheet for an item with child items and takes the timecode
     * base from the video frame rate; in clip mode it appends one clip row.
     */
    @Override
    public void onSourceSet( SourceEvent event )
    {
        if( options.mode == ExportMode.SHOTLIST )
        {
            // Items without child items get no sheet and turn off marker output for this source.
            if( event.getItem().getItems().size() > 0 )
            {
                createSheet( (ItemEvent) event );

                if( event.getContainer() != null && event.getContainer().getVideoTrack() != null )
                {
                    // Timecodes follow the video frame rate. Without a container or video track
                    // they use a 1/1000 clock, i.e. milliseconds.
                    FrameRate frameRate = event.getContainer().getVideoTrack().getFrameRate();
                    // Kept for onSampleAdded, which subtracts it from marker end times.
                    position = frameRate.getStartOffset();
                    timeFormat = TimeBase.forRate( frameRate.getRate() );
                } else
                {
                    timeFormat = TimeBase.of( 1, 1000 );
                }
                // Must follow createSheet, because it records firstDataRow at the row after the
                // title block.
                writeShotHeader();
            } else
            {
                active = false;
            }
        } else
        {
            writeClipRow( (ItemEvent) event );
        }
    }

    /**
     * Works like onSourceSet, but it always counts in milliseconds and leaves position unchanged.
     */
    @Override
    public void onSourceUpdated( SourceEvent event )
    {
        if( options.mode == ExportMode.SHOTLIST )
        {
            if( event.getItem().getItems().size() > 0 )
            {
                createSheet( (ItemEvent) event );

                timeFormat = TimeBase.of( 1, 1000 );
                writeShotHeader();
            } else
            {
                active = false;
            }
        } else
        {
            writeClipRow( (ItemEvent) event );
        }
    }

    /**
     * In shot-list mode this opens a sheet topped by the event's frame picture, followed by the
     * header; in clip mode it writes a clip row.
     */
    @Override
    public void onSourceReplaced( SourceReplacedEvent event ) throws IOException
    {
        if( options.mode == ExportMode.SHOTLIST )
        {
            // Marks the sheet as having a picture, which makes onFinish skip borders.
            hasImages = true;
            createSheet( (ItemEvent) event );

            FrameParams frameParams = event.getFrame().get( FrameParams.class );

            // The frame is encoded as JPEG into a temp file named after the row; onFinish deletes
            // the file after inserting it.
            File file = File.createTempFile( "tmp" + currentRow, ".jpg" );
            thumbnailProvider.writeImage( event.getFrame(), ContainerFormat.JPEG, FileUtils.toContent( file ) );

            // Queued at column 0 of the row after the title block, with the frame's width and
            // height converted from pixels to points; currentRow then advances so the header lands
            // below the picture row.
            pendingImages.add( new PendingImage( 0, currentRow, ExcelUtil.pixelsToPoints( frameParams.getWidth() ),
                ExcelUtil.pixelsToPoints( frameParams.getHeight() ), 0, 0, file ) );
            currentRow++;

            timeFormat = TimeBase.of( 1, 1000 );
            writeShotHeader();
        } else
        {
            writeClipRow( event );
        }
    }

    /**
     * Writes one marker row: start timecode, optional end timecode, title and optional
     * description, matching the header from writeShotHeader.
     */
    @Override
    public void onSampleAdded( Marker2 marker, MediaBuffer startBuffer, MediaBuffer endBuffer )
    {
        // Clip lists have no marker rows, and an inactive exporter means the current item had no
        // child items.
        if( (options.mode != ExportMode.SHOTLIST) || !active )
        {
            return;
        }

        int column = 0;
        Timestamp2 absoluteStart = marker.getStart();
        // Only the end is shifted by position, and only when the marker's offset is after zero;
        // the start is used as given.
        Timestamp2 absoluteEnd = marker.getEnd().minus( marker.getOffset().isAfter( Timestamp2.ZERO ) ? position : Timestamp2.ZERO );
        // The start is converted from its own timebase into timeFormat; for example, with a 1/1000
        // base a start of 1.5 s becomes 1500 ticks before formatting.
        ExcelUtil.setCellText( sheet, currentRow, column, Timecode.of(
            timeFormat, timeFormat.convert( absoluteStart.ticks, absoluteStart.timebase ) ).toString(), shadedStyle );

        // getRow needs the row that the setCellText call above writes into, since POI returns null
        // for a row that was never created.
        sheet.getRow( currentRow ).setHeight( ROW_HEIGHT );
        if( options.thumbnailColumn )
        {
            // The picture shares the timecode cell and is offset by fontSize × 1.3 (13 at the
            // default size 10) plus imageOffset.
            addThumbnail( startBuffer, column, currentRow, options.fontSize * 1.3f );
        }
        column++;
        if( options.endColumn )
        {
            ExcelUtil.setCellText( sheet, currentRow, column, Timecode.of(
                timeFormat, timeFormat.convert( absoluteEnd.ticks, absoluteEnd.timebase ) ).toString(), shadedStyle );
            if( options.thumbnailColumn )
            {
                // With no end frame, the start frame is repeated in the end column.
                if( endBuffer != null )
                {
                    addThumbnail( endBuffer, column, currentRow, options.fontSize * 1.3f );
                } else
                {
                    addThumbnail( startBuffer, column, currentRow, options.fontSize * 1.3f );
                }
            }
            column++;
        }
        // At this point column is 2 with an end column and 1 without, which matches the title
        // header cell.
        ExcelUtil.setCellText( sheet, currentRow, column, marker.getTitle(), shadedStyle );
        if( options.descriptionColumn )
        {
            ExcelUtil.setCellText( sheet, currentRow, column + 1, marker.getDescription(), shadedStyle );
            // Row height follows the description text at the description column's width of 10000.
            ExcelUtil.fitRowHeight( sheet.getRow( currentRow ), LARGE_COLUMN_WIDTH, marker.getDescription() );
        }
        currentRow++;
    }

    /**
     * Completes one source: places the queued pictures, draws borders when the sheet has no frame
     * picture, and resets the per-source flags; currentRow and columns are kept.
     */
    @Override
    public void onFinish()
    {
        if( active )
        {
            // Pictures are inserted only now, after all rows exist; a picture that fails is logged
            // and its temp file is left in place.
            while( pendingImages.size() > 0 )
            {
                PendingImage image = pendingImages.poll();
                try
                {
                    ExcelUtil.insertPictureAt( sheet, image.column, image.row,
                        image.dx1, image.dy1, image.dx2, image.dy2, image.file, drawing );

                    image.file.delete();
                } catch( IOException ex )
                {
                    logger.debug( "could not write image to sheet {}; {}", image, ex );
                }
            }

            if( !hasImages )
            {
                int columnCount;
                if( options.mode == ExportMode.SHOTLIST )
                {
                    // Start and title always exist, and end and description add one each, so the
                    // defaults give 4 columns, 0 to 3.
                    columnCount = 2;
                    if( options.endColumn )
                    {
                        columnCount++;
                    }
                    if( options.descriptionColumn )
                    {
                        columnCount++;
                    }
                } else
                {
                    // Counts every registered clip column, including any that saveWorkbook later
                    // removes.
                    columnCount = columns.size();
                    // writeClipRow writes at currentRow without advancing it, so after this bump
                    // the border's last row, currentRow - 1, is that written row.
                    currentRow += 1;
                }

                if( options.outlineBorder )
                {
                    // The border range runs from column 0 of the header row to the last column of
                    // the last data row.
                    ExcelUtil.drawBorder( sheet, 0, firstDataRow, columnCount - 1, currentRow - 1, options.borderWidth,
                        options.borderColor );
                }
                if( options.gridBorder )
                {
                    ExcelUtil.drawRightBorders( sheet, 0, firstDataRow, columnCount - 1, currentRow - 1, options.borderWidth,
                        options.borderColor );
                }
                if( options.thickBorder )
                {
                    ExcelUtil.drawBottomBorders( sheet, 0, firstDataRow, columnCount - 1, currentRow - 1, options.borderWidth,
                        options.borderColor );
                }
            }
        }
        // Runs even when inactive, so the next source starts active again.
        resetState();
    }

    /**
     * Clip lists first drop columns that were never filled; then the whole workbook is serialized
     * into memory and written to the output, overwriting it. SneakyThrows lets checked exceptions
     * through unchecked, and the method returns null.
     */
    @SneakyThrows
    public Void saveWorkbook()
    {
        if( options.mode == ExportMode.CLIPLIST )
        {
            autoSizeColumns();
        }

        try( ByteArrayOutputStream store = new ByteArrayOutputStream() )
        {
            try( OutputStream outputStream = new BufferedOutputStream( output.openOutputStream( WriteOption.OVERWRITE ) ) )
            {
                workbook.write( store );
                // Closing the buffered stream at the end of this block flushes the copied bytes to
                // the output.
                outputStream.write( store.toByteArray() );
            }
        }

        return null;
    }

    /**
     * Clears only the per-source flags; sheet, currentRow and columns are left as they are.
     */
    private void resetState()
    {
        active = true;
        hasImages = false;
        position = Timestamp2.ZERO;
    }

    /**
     * Opens a sheet and sets its column widths, then writes the title, name, optional scene and
     * optional format rows; currentRow ends on the row where the column header goes.
     */
    private void createSheet( ItemEvent event )
    {
        currentRow = 0;
        String name;
        // A null description falls back to the file name without extension; an empty description
        // is used as is.
        if( (name = event.getItem().getDescription()) == null )
        {
            name = FileUtils.removeExtension( event.getFile().getName() );
        }

        sheet = ExcelUtil.createSheet( workbook, name );
        sheet.setDisplayGridlines( false );
        // One drawing per sheet; queued pictures go through whichever drawing is current when
        // onFinish runs.
        drawing = sheet.createDrawingPatriarch();
        sheet.getPrintSetup().setLandscape( options.landscape );

        // Thumbnail column width is derived from thumbnailSize (200 px in shot lists) and the font
        // size; XSSF sheets use 93 % of it.
        float columnWidth = ExcelUtil.toColumnWidthFromPixels( options.thumbnailSize(), options.fontSize );
        if( sheet instanceof XSSFSheet )
        {
            columnWidth *= 0.93f;
        }
        int column = 0;
        if( options.thumbnailColumn )
        {
            sheet.setColumnWidth( column++, (int) columnWidth );
        } else
        {
            sheet.setColumnWidth( column++, SMALL_COLUMN_WIDTH );
        }

        // Only audio and video files get widths for the columns after the first.
        if( event.getFile().getType().isVideo() || event.getFile().getType().isAudio() )
        {
            if( options.endColumn )
            {
                if( options.thumbnailColumn )
                {
                    sheet.setColumnWidth( column++, (int) columnWidth );
                } else
                {
                    sheet.setColumnWidth( column++, SMALL_COLUMN_WIDTH );
                }
            }
            if( options.descriptionColumn )
            {
                sheet.setColumnWidth( column++, SMALL_COLUMN_WIDTH );
                // Title at 5000 plus description at 10000 equals the 15000 that the title alone
                // gets without a description.
                sheet.setColumnWidth( column, LARGE_COLUMN_WIDTH );
            } else
            {
                sheet.setColumnWidth( column, 15000 );
            }
        }

        // With header text, the title goes into the printed page header in bold italic 16-point
        // Arial instead of a cell, so the sheet starts with the name row.
        if( options.useHeaderText )
        {
            sheet.getHeader().setLeft( HSSFHeader.font( "Arial", "bold italic" ) +
                HSSFHeader.fontSize( (short) 16 ) + options.title );
        } else
        {
            // The title goes in row 0 and the next row is skipped, being passed only to
            // autoFitRow.
            ExcelUtil.setCellText( sheet, currentRow, 0, options.title, titleStyle );
            ExcelUtil.resetRowHeight( sheet.getRow( currentRow++ ) );
            ExcelUtil.autoFitRow( sheet, currentRow++, cellStyle );
        }

        // Name row plus one skipped row; currentRow is now 2 with header text and 4 without it.
        ExcelUtil.setCellText( sheet, currentRow, 0, name, titleStyle );
        ExcelUtil.resetRowHeight( sheet.getRow( currentRow++ ) );
        ExcelUtil.autoFitRow( sheet, currentRow++, cellStyle );

        // Same column count that writeShotHeader and onFinish use: 2, plus one each for end and
        // description.
        int columnCount = 2;
        if( options.endColumn )
        {
            columnCount++;
        }
        if( options.descriptionColumn )
        {
            columnCount++;
        }
        if( event.getItem().getScene() != null )
        {
            ExcelUtil.setCellText( sheet, currentRow, 0, event.getItem().getScene(), cellStyle );
            // The scene text is merged across all header columns, for example 0 to 3 with the
            // defaults.
            sheet.addMergedRegion( new CellRangeAddress( currentRow, currentRow, 0, columnCount - 1 ) );
            // Summed width of the merged cells, so fitRowHeight can size the row; for example,
            // without thumbnails but with an end column it is 15000 + 5000 + 5000 = 25000.
            int width = 15000;
            width += options.thumbnailColumn ? (int) ExcelUtil.toColumnWidthFromPixels(
                options.thumbnailSize(), options.fontSize ) : SMALL_COLUMN_WIDTH;
            if( options.endColumn )
            {
                width += options.thumbnailColumn ? (int) ExcelUtil.toColumnWidthFromPixels(
                    options.thumbnailSize(), options.fontSize ) : SMALL_COLUMN_WIDTH;
            }
            ExcelUtil.fitRowHeight( sheet.getRow( currentRow ), width, event.getItem().getScene() );
            currentRow++;
            ExcelUtil.autoFitRow( sheet, currentRow, cellStyle );
        }

        // Format line in a non-wrapping cell, followed by one skipped row.
        if( options.formatColumn )
        {
            ExcelUtil.setCellText( sheet, currentRow, 0,
                Localizer.translate( "MarkerExcelExport.Columns.Format" ) + ": " + describeFormat( event ), noWrapStyle );
            ExcelUtil.resetRowHeight( sheet.getRow( currentRow++ ) );
            ExcelUtil.autoFitRow( sheet, currentRow++, cellStyle );
        }
    }

    /**
     * Writes the shot-list header at currentRow and records that row as firstDataRow: Start,
     * optional End, Title and optional Description.
     */
    private void writeShotHeader()
    {
        firstDataRow = currentRow;
        int column = 0;
        ExcelUtil.setCellText( sheet, currentRow, column++,
            Localizer.translate( "MarkerExcelExport.Columns.Start" ), headerStyle );
        if( options.endColumn )
        {
            ExcelUtil.setCellText( sheet, currentRow, column++,
                Localizer.translate( "MarkerExcelExport.Columns.End" ), headerStyle );
        }
        if( options.descriptionColumn )
        {
            ExcelUtil.setCellText( sheet, currentRow, column++,
                Localizer.translate( "MarkerExcelExport.Columns.Title" ), headerStyle );
            ExcelUtil.setCellText( sheet, currentRow, column,
                Localizer.translate( "MarkerExcelExport.Columns.Description" ), headerStyle );
        } else
        {
            ExcelUtil.setCellText( sheet, currentRow, column,
                Localizer.translate( "MarkerExcelExport.Columns.Title" ), headerStyle );
        }
        // Header height is fontSize + 8 points, so 18 by default.
        sheet.getRow( currentRow ).setHeightInPoints( options.fontSize + 8 );
        currentRow++;
    }

    /**
     * Builds the single clip-list sheet, named after options.title, without resetting currentRow.
     */
    private void createClipSheet()
    {
        sheet = ExcelUtil.createSheet( workbook, options.title );
        sheet.setDisplayGridlines( false );
        drawing = sheet.createDrawingPatriarch();
        sheet.getPrintSetup().setLandscape( options.landscape );

        writeClipHeader();
    }

    private void writeClipHeader()
    {
        // Skips the first row, passing it only to autoFitRow, so the header goes one row down.
        ExcelUtil.autoFitRow( sheet, currentRow++, cellStyle );

        firstDataRow = currentRow;
        int index = 0;

        // Indices follow the call order; with all options on, thumbnail is 0, title 1, file 2,
        // description 3, format 4, duration 5, rating 6 and tags 7, and a column that is turned
        // off shifts the later ones left.
        if( options.thumbnailColumn )
        {
            int width = (int) ExcelUtil.toColumnWidthFromPixels( options.thumbnailSize(), options.fontSize );
            addColumn( ExportColumn.THUMBNAIL, index++, width, "MarkerExcelExport.Columns.Thumbnail", true );
        }
        addColumn( ExportColumn.TITLE, index++, LARGE_COLUMN_WIDTH, "MarkerExcelExport.Columns.Title", false );
        addColumn( ExportColumn.FILE, index++, LARGE_COLUMN_WIDTH, "MarkerExcelExport.Columns.File", false );
        if( options.descriptionColumn )
        {
            addColumn( ExportColumn.DESCRIPTION, index++, LARGE_COLUMN_WIDTH, "MarkerExcelExport.Columns.Description", true );
        }
        if( options.formatColumn )
        {
            addColumn( ExportColumn.FORMAT, index++, 7500, "MarkerExcelExport.Columns.Format", true );
        }
        addColumn( ExportColumn.DURATION, index++, 2500, "MarkerExcelExport.Columns.Duration", false );
        addColumn( ExportColumn.RATING, index++, 3333, "MarkerExcelExport.Columns.Rating", false );
        addColumn( ExportColumn.TAGS, index, 5000, "MarkerExcelExport.Columns.Tags", false );

        sheet.getRow( currentRow ).setHeightInPoints( options.fontSize + 8 );
        currentRow++;
    }

    /**
     * Registers a clip column, writes its localized header cell and sets its width.
     */
    private void addColumn( ExportColumn column, int index, int width, String titleKey, boolean couldBeEmpty )
    {
        ColumnInfo columnInfo = new ColumnInfo( this, index, width );
        // The flag starts as couldBeEmpty, so columns passed true count as filled and
        // autoSizeColumns never removes them; the rest are removed unless writeCell later gets
        // real text for them.
        columnInfo.setFilled( couldBeEmpty );
        columns.put( column, columnInfo );
        ExcelUtil.setCellText( sheet, currentRow, index, Localizer.translate( titleKey ), headerStyle );
        sheet.setColumnWidth( index, width );
    }

    /**
     * Writes one clip row at currentRow, with a cell for each registered column, without advancing
     * currentRow.
     */
    private void writeClipRow( ItemEvent event )
    {
        ExcelUtil.autoFitRow( sheet, currentRow, shadedStyle );
        MediaItem item = event.getItem();
        if( options.thumbnailColumn )
        {
            int index = columns.get( THUMBNAIL ).getIndex();
            // The thumbnail cell gets empty text so it carries the shaded style, and its picture
            // is queued with an extra offset of 0.
            ExcelUtil.setCellText( sheet, currentRow, index, "", shadedStyle );
            addThumbnail( event.getFrame(), index, currentRow, 0 );
        }
        writeCell( item.getDescription(), TITLE );
        writeCell( event.getFile().getName(), FILE );
        if( options.descriptionColumn )
        {
            writeCell( item.getScene(), DESCRIPTION );
        }

        String text;
        // Images show "-" as duration; other files show the container start time formatted by
        // formatDuration, and any failure reading it gives "-".
        if( event.getFile().getType().isImage() )
        {
            text = "-";
        } else
        {
            Timestamp2 timestamp = null;
            try
            {
                timestamp = event.getFile().get( MediaContainer.class ).getStartTime();
            } catch( Exception ex )
            {
                logger.warn( "Unable to retrieve item AV meta data {}", event );
            }
            text = timestamp == null ? "-" : MediaFormat.formatDuration( timestamp.getSeconds() );
        }
        writeCell( text, DURATION );
        if( options.formatColumn )
        {
            writeCell( describeFormat( event ), FORMAT );
        }
        writeCell( item.getRating().getLabel(), RATING );
        // Tag names are joined with ", "; an item with no tags gets "-", which leaves TAGS
        // unfilled.
        text = item.getTags().size() > 0 ?
            Joiner.on( ", " ).join( Iterables.transform( item.getTags(), input -> input.getName() ) ) :
            "-";
        writeCell( text, TAGS );
    }

    /**
     * Writes text into a clip column and grows the row to fit it at that column's width.
     */
    private void writeCell( String text, ExportColumn columnKey )
    {
        ColumnInfo column = columns.get( columnKey );
        // Null, empty and "-" all print as "-" and do not mark the column filled, so a column that
        // only ever gets such text is removed on save.
        if( Strings.isNullOrEmpty( text ) || text.equals( "-" ) )
        {
            text = "-";
        } else
        {
            column.setFilled( true );
        }
        ExcelUtil.setCellText( sheet, currentRow, column.getIndex(), text, shadedStyle );
        ExcelUtil.fitRowHeight( sheet.getRow( currentRow ), column.width, text );
    }

    /**
     * Encodes a frame as a temporary JPEG and queues it for onFinish; a null frame or one without
     * FrameParams is skipped without a picture.
     */
    @SneakyThrows
    private void addThumbnail( MediaBuffer buffer, int column, int row, float dy1 )
    {
        if( buffer == null )
        {
            return;
        }
        FrameParams params = buffer.get( FrameParams.class );
        if( params == null )
        {
            return;
        }

        File file = File.createTempFile( "tmp" + row, ".jpg" );
        thumbnailProvider.writeImage( buffer, ContainerFormat.JPEG, FileUtils.toContent( file ) );

        // The fifth value is the caller's dy1 plus imageOffset and the sixth is imageOffset alone;
        // for example, shot rows with default options get 14 and 1.
        pendingImages.add( new PendingImage(
            column, row,
            ExcelUtil.pixelsToPoints( params.getWidth() ),
            ExcelUtil.pixelsToPoints( params.getHeight() ),
            dy1 + options.imageOffset,
            options.imageOffset, file ) );
    }

    /**
     * Removes every clip column whose flag is still false, visiting them from TAGS back to
     * THUMBNAIL in the reversed map order, rightmost first.
     */
    private void autoSizeColumns()
    {
        columns.forEach( ( exportColumn, columnInfo ) -> {
            if( !columnInfo.isFilled() )
            {
                ExcelUtil.removeColumn( sheet, columnInfo.getIndex() );
            }
        } );
    }

    /**
     * Takes the container from the event's concrete type, testing SourceReplacedEvent first; any
     * other ItemEvent gives "-".
     */
    private String describeFormat( ItemEvent event )
    {
        if( event instanceof SourceReplacedEvent )
        {
            return describeItem( event.getFile(), ((SourceReplacedEvent) event).getContainer() );
        }
        if( event instanceof SourceEvent )
        {
            return describeItem( event.getFile(), ((SourceEvent) event).getContainer() );
        }

        return "-";
    }

    /**
     * Joins video codec, display resolution and audio codec with ", ". With no container or no
     * tracks, it falls back to the file type description; an IOException there becomes a
     * FsException.
     */
    static String describeItem( RegularFile item, MediaContainer container )
    {
        if( container != null )
        {
            VideoTrack video = container.getVideoTrack();
            AudioTrack audio = container.getAudioTrack();

            List<String> data = new ArrayList<>();
            if( video != null )
            {
                data.add( video.getCodecId().getDisplayName() );
                data.add( MediaFormat.formatDimensions( video.getDisplayResolution() ) );
            }
            if( audio != null )
            {
                data.add( audio.getAudioCodec().getDisplayName() );
            }
            if( data.size() > 0 )
            {
                return Joiner.on( ", " ).join( data );
            }
        }
        try
        {
            return item.getType().getDescription();
        } catch( IOException ex )
        {
            throw new FsException( ex );
        }
    }

    /**
     * Like describeItem, but for a track pair: the pair's format name and the first track's
     * display resolution, with no audio entry; it falls back to the file type description and
     * wraps an IOException in FsException.
     */
    static String describeClip( RegularFile video, TrackPair trackPair )
    {
        if( trackPair != null )
        {
            List<String> data = new ArrayList<>();
            VideoTrack track = trackPair.getFirst();
            if( track != null )
            {
                data.add( trackPair.getFormat().getDisplayName() );
                data.add( MediaFormat.formatDimensions( track.getDisplayResolution() ) );
            }
            if( data.size() > 0 )
            {
                return Joiner.on( ", " ).join( data );
            }
        }
        try
        {
            return video.getType().getDescription();
        } catch( IOException ex )
        {
            throw new FsException( ex );
        }
    }

    /**
     * Writes the workbook as it stands at the time of the call, so call it after all callbacks are
     * done; it returns null.
     */
    @Override
    public Object getResult()
    {
        return saveWorkbook();
    }
}
