/*
 * Shot-list variant that writes every item into a single sheet named from the settings title,
 * rather than one sheet per item. configure creates that sheet once, optionally writes an
 * asset-count row, and sets the column widths. Each AV or audio record then appends its title
 * block and header row below the rows already written, without starting a new sheet. flush leaves
 * a two-row gap after an item that had markers, and the marker rows come from the inherited
 * key-frame handling.
 */
package de.lanteno.media.components.excel.sheet;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.excel.SheetUtils;

import java.util.List;

public class ShotListBasicWriter extends ShotListWriter
{

    public ShotListBasicWriter( ChannelSource fileSource, SheetSettings options2, MediaMetadataCache context )
    {
        super( fileSource, options2, context );
    }

    @Override
    public void configure( List<Entry> itemsInScope )
    {
        super.configure( itemsInScope );

        // When the content scan finds neither video nor audio, no sheet is created and no widths
        // are set.
        if ( !contentScan.isVideo( ) && !contentScan.isAudio( ) )
            return;

        createSheet( options.getTitle( ) );
        if ( options.isAssetCount( ) )
        {
            // Starting at row 0, the count goes in row 0, row 1 is fitted as a spacer, and
            // rowIndex ends at 2.
            SheetUtils.writeCell( sheet, rowIndex++, 0, Translator.format( "ExcelExport.ClipList.AssetCount", itemsInScope.size( ) ), noWrapStyle );
            SheetUtils.fitRow( sheet, rowIndex++, textStyle );
        }

        // Column widths need the sheet, so this must follow createSheet.
        resetState( );
    }

    @Override
    public void onAVRecord( AVContentRecord contentRecord )
    {
        mediaFile = contentRecord.getMetaData( );

        DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData( );
        // An item without markers clears pending, so its key frames are skipped and flush adds no
        // gap for it.
        if ( metaData == null || metaData.getMarkers( ).size( ) <= 0 )
        {
            pending = false;
            return;
        }

        title = metaData.getTitle( );
        if ( title == null )
            title = de.lanteno.file.FileHelper.removeExtension( contentRecord.getItem( ).getName( ) );

        // Unlike the parent, there is no createSheet or resetState here; the item's block starts
        // at the current rowIndex on the shared sheet.
        applyStyles( contentRecord );

        timebase = TimeBase.MILLISECONDS;

        if ( mediaFile != null )
        {
            VideoTrack track = mediaFile.getVideoTrack( );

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

        applyStyles( contentRecord );

        // Audio items always use milliseconds and skip the frame-rate check.
        timebase = TimeBase.MILLISECONDS;

        writeHeaders( );
    }

    @Override
    public void flush( )
    {
        // Two empty rows separate this item's marker rows from the next item's block.
        if ( pending )
            rowIndex += 2;

        super.flush( );
    }

}
