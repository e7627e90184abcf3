/*
 * Writes a shot-list sheet for each AV or audio item that carries markers. The record callback
 * creates a sheet named after the item, sizes its columns, writes a block of item details and a
 * header row, and picks the time base. Each key-frame callback then appends one row for its
 * marker: start and end timecodes with optional thumbnails, the marker title and the description.
 * The inherited fields sheet, rowIndex, pending, timebase, timeOffset and the styles carry state
 * from the record callback to the key-frame calls. resetState, writeHeaders and onKeyFrame all
 * walk the enabled columns in the same order (start, end, title, description), which keeps widths,
 * headers and cells aligned. Picture records produce no rows.
 */
package de.lanteno.media.components.excel.sheet;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.ContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;
import de.lanteno.excel.SheetUtils;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ShotListWriter extends SpreadsheetExporter
{

    /**
     * Taken from the descriptive metadata, or from the item name without its extension; used as
     * the sheet name and in the title row.
     */
    String title;

    public ShotListWriter( ChannelSource fileSource, SheetSettings options2, MediaMetadataCache context )
    {
        super( fileSource, options2, context );
    }

    @Override
    public void configure( List<Entry> itemsInScope )
    {
        super.configure( itemsInScope );
    }

    @Override
    public void onAVRecord( AVContentRecord contentRecord )
    {
        mediaFile = contentRecord.getMetaData( );

        DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData( );
        // Without markers there is nothing to list: no sheet is created and pending stays false,
        // so onKeyFrame ignores this item.
        if ( metaData == null || metaData.getMarkers( ).size( ) <= 0 )
        {
            pending = false;
            return;
        }

        title = metaData.getTitle( );
        if ( title == null )
            title = de.lanteno.file.FileHelper.removeExtension( contentRecord.getItem( ).getName( ) );

        // The sheet must exist before resetState sizes its columns and applyStyles writes into it.
        createSheet( title );
        resetState( );
        applyStyles( contentRecord );

        timebase = TimeBase.MILLISECONDS;

        if ( mediaFile != null )
        {
            VideoTrack track = mediaFile.getVideoTrack( );

            // Only fixed-frame-rate video with a frame rate switches to frame ticks: offset
            // becomes one frame and timecodes count at that rate. Everything else stays in
            // milliseconds.
            if ( track != null && track.isFixedFrameRate( ) && track.getFrameRate( ) != null )
            {
                FrameRate rate = track.getFrameRate( );

                timeOffset = rate.toTimestamp( );
                timebase = rate.getTimeBase( );
            }
        }

        writeHeaders( );
    }

    @Override
    public void onAudioRecord( AVContentRecord contentRecord )
    {
        mediaFile = contentRecord.getMetaData( );

        DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData( );
        if ( metaData == null || metaData.getMarkers( ).size( ) <= 0 )
        {
            pending = false;
            return;
        }

        title = metaData.getTitle( );
        if ( title == null )
            title = de.lanteno.file.FileHelper.removeExtension( contentRecord.getItem( ).getName( ) );

        createSheet( title );
        resetState( );
        applyStyles( contentRecord );

        timebase = TimeBase.MILLISECONDS;

        writeHeaders( );
    }

    @Override
    public void onPictureRecord( PictureContentRecord pictureContentRecord )
    {
        // Pictures never get marker rows.
        pending = false;
    }

    @Override
    public void onKeyFrame( Marker2 marker, MediaBuffer frame, MediaBuffer next )
    {
        // Skips items whose record callback found no markers.
        if ( !pending )
            return;

        int cell = 0;
        // For a marker with a duration, the end is moved back by timeOffset; a zero-length marker
        // keeps its end unchanged.
        RationalTime start = marker.getTimestamp( );
        // markers with a duration end one frame offset earlier
        RationalTime end = marker.getEnd( ).minus( marker.getDuration( ).isAfter( RationalTime.ZERO ) ? timeOffset : RationalTime.ZERO );

        if ( options.isShowStart( ) )
        {
            // The start is adjusted by adjustForView, converted to ticks of the current time base
            // and formatted as a timecode. The row height of 1000 twentieths of a point (50 pt) is
            // set whenever the start column is shown, even without a thumbnail.
            SheetUtils.writeCell( sheet, rowIndex, cell, Timecode.ofTicks( timebase, timebase.convert( adjustForView( start ) ) ).toString( ), shadedStyle );
            sheet.getRow( rowIndex ).setHeight( (short) 1000 );

            // The thumbnail size is 1.3 times the title size; for example, a title size of 10
            // gives 13.
            if ( options.isStartThumbnail( ) )
                addThumbnail( frame, cell, rowIndex, options.getStyle( ).getTitleSize( ) * 1.3f );

            ++cell;
        }

        if ( options.isShowEnd( ) )
        {
            SheetUtils.writeCell( sheet, rowIndex, cell, Timecode.ofTicks( timebase, timebase.convert( adjustForView( end ) ) ).toString( ), shadedStyle );

            if ( options.isEndThumbnail( ) )
            {
                // The end thumbnail uses the following frame when one is passed, otherwise the
                // marker's own frame.
                if ( next != null )
                    addThumbnail( next, cell, rowIndex, options.getStyle( ).getTitleSize( ) * 1.3f );
                else
                    addThumbnail( frame, cell, rowIndex, options.getStyle( ).getTitleSize( ) * 1.3f );
            }

            ++cell;
        }

        if ( options.isShowMarkerTitle( ) )
            SheetUtils.writeCell( sheet, rowIndex, cell++, marker.getTitle( ), shadedStyle );

        if ( options.isShowMarkerDescription( ) )
        {
            SheetUtils.writeCell( sheet, rowIndex, cell, marker.getDescription( ), shadedStyle );
            // The row is fitted to the description at 2 times maxCharacters when a title column
            // shares the text space, otherwise 3 times, matching the widths set in resetState.
            int letterWidth = options.maxCharacters( );
            int letterModifier = options.isShowMarkerTitle( ) ? 2 : 3;
            SheetUtils.fitRowToText( sheet.getRow( rowIndex ), letterWidth * letterModifier, marker.getDescription( ) );
        }

        // Exactly one row is used per marker, whichever columns are enabled.
        ++rowIndex;
    }

    @Override
    int lastRow( )
    {
        // Counts the enabled columns, from 0 to 4; for example, start, end and description give 3,
        // so applyStyles merges the description over columns 0 to 2.
        return ( options.isShowStart( ) ? 1 : 0 ) + ( options.isShowEnd( ) ? 1 : 0 ) + ( options.isShowMarkerTitle( ) ? 1 : 0 ) + ( options.isShowMarkerDescription( ) ? 1 : 0 );
    }

    void resetState( )
    {
        // The pixel width of a thumbnail column, derived from textWidth at the title size.
        float width = SheetUtils.columnWidthToPixels( options.textWidth( ), options.getStyle( ).getTitleSize( ) );

        // XSSF sheets get a slightly narrower thumbnail column
        if ( sheet instanceof XSSFSheet )
            width *= 0.93f;

        int index = 0;

        // Only start and end columns that carry thumbnails are widened; index still advances for
        // each enabled column so later columns land in the right place.
        if ( options.isShowStart( ) )
        {
            if ( options.isStartThumbnail( ) )
                sheet.setColumnWidth( index, (int) width );
            index++;
        }

        if ( options.isShowEnd( ) )
        {
            if ( options.isEndThumbnail( ) )
                sheet.setColumnWidth( index, (int) width );
            index++;
        }

        if ( options.isShowMarkerTitle( ) || options.isShowMarkerDescription( ) )
        {
            // With both text columns, ++index sets the width of the description column, which
            // follows the title, to 2 times maxCharacters and leaves the title column as it is; a
            // single text column gets 3 times maxCharacters.
            if ( options.isShowMarkerTitle( ) && options.isShowMarkerDescription( ) )
                sheet.setColumnWidth( ++index, options.maxCharacters( ) * 2 );
            else
                sheet.setColumnWidth( index, options.maxCharacters( ) * 3 );
        }
    }

    void applyStyles( ContentRecord content )
    {
        // The title row is followed by a fitted spacer row, which takes two rows.
        if ( options.isShowTitle( ) )
        {
            SheetUtils.writeCell( sheet, rowIndex, 0, title, headerStyle );
            SheetUtils.resetRowHeight( sheet.getRow( rowIndex++ ) );
            SheetUtils.fitRow( sheet, rowIndex++, textStyle );
        }

        DescriptiveMetaData metadata = content.getDescriptiveMetaData( );
        if ( options.isDescription( ) && metadata != null && metadata.getDescription( ) != null )
        {
            SheetUtils.writeCell( sheet, rowIndex, 0, metadata.getDescription( ), textStyle );
            // The item description is merged across all enabled columns when there is more than
            // one.
            if ( lastRow( ) > 1 )
                sheet.addMergedRegion( new CellRangeAddress( rowIndex, rowIndex, 0, lastRow( ) - 1 ) );

            // letterWidth adds up the table's width the way resetState sizes it. For example, a
            // start column with a thumbnail plus title and description gives textWidth + 3 ×
            // maxCharacters.
            int textWidth = (int) SheetUtils.columnWidthToPixels( options.textWidth( ), options.getStyle( ).getTitleSize( ) );
            int letterWidth = 0;

            if ( options.isShowStart( ) )
                letterWidth += options.isStartThumbnail( ) ? textWidth : options.maxCharacters( );

            if ( options.isShowEnd( ) )
                letterWidth += options.isEndThumbnail( ) ? textWidth : options.maxCharacters( );

            if ( options.isShowMarkerTitle( ) || options.isShowMarkerDescription( ) )
                letterWidth += 3 * options.maxCharacters( );

            SheetUtils.fitRowToText( sheet.getRow( rowIndex++ ), letterWidth, metadata.getDescription( ) );

            SheetUtils.fitRow( sheet, rowIndex++, textStyle );
        }

        if ( options.isTimecode( ) )
        {
            MediaFile mediaFile = (MediaFile) content.getMetaData( );
            // Prefers the file's own timecode, then a sample spec at time zero. Shows "-" when
            // there is no media file.
            Timecode spec = mediaFile == null ? null :
                    mediaFile.getTimecode( ) != null ? mediaFile.getTimecode( ) :
                        MediaFormats.createSampleSpec( mediaFile, RationalTime.ZERO );

            SheetUtils.writeCell( sheet, rowIndex, 0, Translator.translate( "Timecode" ) + ": " + (spec != null ? spec : "-"), noWrapStyle );
            SheetUtils.resetRowHeight( sheet.getRow( rowIndex++ ) );
        }

        if ( options.isDuration( ) )
        {
            MediaFile mediaFile = (MediaFile) content.getMetaData( );
            // The duration is formatted as a sample spec at the file's duration; "-" appears when
            // there is no media file.
            Timecode spec = mediaFile != null ? MediaFormats.createSampleSpec( mediaFile, mediaFile.getDuration( ) ) : null;

            SheetUtils.writeCell( sheet, rowIndex, 0, Translator.translate( "MarkerExcelExport.Columns.Duration" ) + ": " + (spec != null ? spec : "-"), noWrapStyle );
            SheetUtils.resetRowHeight( sheet.getRow( rowIndex++ ) );
        }

        if ( options.isFormat( ) )
        {
            // The format text comes from SheetExporter.formatItemType, so it can be a video or
            // audio description, a MIME type or "-", and a spacer row follows.
            SheetUtils.writeCell( sheet, rowIndex, 0,
                    Translator.translate( "MarkerExcelExport.Columns.Format" ) + ": " + SheetExporter.formatItemType( content.getItem( ), (Extensible) content.getMetaData( ) ), noWrapStyle );
            SheetUtils.resetRowHeight( sheet.getRow( rowIndex++ ) );
            SheetUtils.fitRow( sheet, rowIndex++, textStyle );
        }
    }

    void writeHeaders( )
    {
        // columnIndex records the row that holds the headers.
        columnIndex = rowIndex;

        int index = 0;
        if ( options.isShowStart( ) )
            SheetUtils.writeCell( sheet, rowIndex, index++, Translator.translate( "MarkerExcelExport.Columns.Start" ), titleStyle );
        if ( options.isShowEnd( ) )
            SheetUtils.writeCell( sheet, rowIndex, index++, Translator.translate( "MarkerExcelExport.Columns.End" ), titleStyle );
        if ( options.isShowMarkerTitle( ) )
            SheetUtils.writeCell( sheet, rowIndex, index++, Translator.translate( "MarkerExcelExport.Columns.Title" ), titleStyle );
        if ( options.isShowMarkerDescription( ) )
            SheetUtils.writeCell( sheet, rowIndex, index, Translator.translate( "MarkerExcelExport.Columns.Description" ), titleStyle );

        // The header row is 8 points taller than the header font size.
        sheet.getRow( rowIndex ).setHeightInPoints( options.getStyle( ).getHeaderSize( ) + 8 );
        ++rowIndex;
    }
}
