/*
 * Turns the metadata-processing callbacks into a spreadsheet export, with the layout chosen from
 * the sheet settings when processing starts. onStart builds one writer and configures it with the
 * item list, so it must run before every other callback. All later record, key-frame, per-item and
 * cancel callbacks are passed straight to that writer, and finish or getResult saves it. It also
 * provides the static formatItemType helper, which the writers call to build the format line of an
 * item.
 */
package de.lanteno.media.components.excel.sheet;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.Entry;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.sources.MetadataSource;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SheetExporter extends MetadataSource
{

    @Inject
    private MediaMetadataCache context;

    private SpreadsheetExporter writer;

    private static Logger log = LoggerFactory.getLogger( SheetExporter.class );

    @Override
    public void onStart( List items, List excluded )
    {
        // Each branch assigns writer before configure runs; any list type other than shot list or
        // clip list throws and leaves writer unset.
        switch ( ( (SheetSettings) getOptions( ) ).getListType( ) )
        {
            case SHOTLIST:
                // With the author shown, ShotListWriter creates a sheet per item; without it,
                // ShotListBasicWriter places all items on one sheet that it creates in configure.
                if ( ( (SheetSettings) getOptions( ) ).isShowAuthor( ) )
                    writer = new ShotListWriter( de.lanteno.file.FileHelper.toContent( getSourceFile( ) ), (SheetSettings) getOptions( ), context );
                else
                    writer = new ShotListBasicWriter( de.lanteno.file.FileHelper.toContent( getSourceFile( ) ), (SheetSettings) getOptions( ), context );
                break;
            case CLIPLIST:

                writer = new ClipListSheet( de.lanteno.file.FileHelper.toContent( getSourceFile( ) ), (SheetSettings) getOptions( ), context );
                break;

            default:
                throw new RuntimeException( "Layout not supported" );
        }

        // The whole item list is passed here; the basic shot-list writer uses its size for the
        // asset-count row.
        writer.configure( items );
    }

    @Override
    public void onAVRecord( AVContentRecord record )
    {
        writer.onAVRecord( record );
    }

    @Override
    public void onAudioRecord( AVContentRecord record )
    {
        writer.onAudioRecord( record );
    }

    @Override
    public void onPictureRecord( PictureContentRecord record )
    {
        writer.onPictureRecord( record );
    }

    @Override
    public void onKeyFrame( Marker2 marker, MediaBuffer frame, MediaBuffer next )
    {
        writer.onKeyFrame( marker, frame, next );
    }

    @Override
    public void onItemProcessed()
    {
        // Runs once after each item so the writer can finish that item's rows before the next
        // record arrives.
        writer.flush();
    }

    @Override
    public void onCancel()
    {
        writer.discard();
    }

    /**
     * Returns whatever the writer's save returns; getResult delegates here, so both end the export
     * the same way.
     */
    public Void finish()
    {
        return writer.save();
    }

    /**
     * Create text to describe the file type.
     * 
     * @param item the content item
     * @param moi the media object
     * @return description of the media
     */
    static String formatItemType( Entry item, Extensible moi )
    {
        // A description from the media metadata wins; a null or unrecognised metadata type, or an
        // empty description, falls back to the item's MIME type, and a RuntimeException there is
        // logged and gives "-".
        if ( moi != null )
        {
            String description = null;

            // MediaFile is tested before Channel2, so an object that is both is described as
            // video.
            if ( moi instanceof MediaFile )
                description = describeVideo( (MediaFile) moi );
            else if ( moi instanceof Channel2 )
                description = describeAudio( (Channel2) moi );

            // An empty join, such as a MediaFile with neither a video track nor a primary picture,
            // counts as no description and drops to the MIME type.
            if ( !Strings.isNullOrEmpty( description ) )
                return description;
        }

        try
        {
            return item.getMimeType( ).toString( );
        }
        catch ( RuntimeException ex )
        {
            log.warn( "Cannot get type of item {} for format string.", item, ex );
        }

        return "-";
    }

    private static String describeVideo( @Nonnull MediaFile metadata )
    {
        // Up to four parts are joined with ", ": codec name, bit rate in megabits and
        // frame-rate/scan text from the video track, then the audio codec of the primary picture.
        // A missing codec is replaced by its translated unknown label.
        Preconditions.checkNotNull( metadata, "metadata cannot be null" );
        VideoTrack track = metadata.getVideoTrack( );
        Picture clip = metadata.getPrimaryPicture( );
        List parts = new ArrayList<>( );

        if ( track != null )
        {
            parts.add( track.getCodecId( ) != null ? track.getCodecId( ).getName( ) : Translator.translate( "MarkerExcelExport.UnknownVideoCodec" ) );
            parts.add( MediaFormats.formatMegabits( track.getBitRate( ) ) );
            parts.add( MediaFormats.formatResolution( track.getFrameRate( ), track.getScanType( ) ) );
        }

        if ( clip != null )
            parts.add( clip.getAudioCodec( ) != null ? clip.getAudioCodec( ).getName( ) : Translator.translate( "MarkerExcelExport.UnknownAudioCodec" ) );

        return Joiner.on( ", " ).join( parts );
    }

    private static String describeAudio( @Nonnull Channel2 metadata )
    {
        Preconditions.checkNotNull( metadata, "metadata cannot be null" );
        List parts = new ArrayList<>( );

        // Without a main video track nothing is added and the empty result makes formatItemType
        // use the MIME type; with one, the format name and the track's bit rate form two parts.
        VideoTrack track = metadata.getMainVideoTrack( );
        if ( track != null )
        {
            parts.add( metadata.getFormat( ).getName( ) );
            parts.add( MediaFormats.formatMegabits( track.getBitRate( ) ) );
        }

        return Joiner.on( ", " ).join( parts );
    }

    @Override
    public Object getResult( )
    {
        return finish( );
    }

}
