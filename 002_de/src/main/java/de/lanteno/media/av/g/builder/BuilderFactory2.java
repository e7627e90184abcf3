/*
 * Picks a builder by the runtime type of the given track, pre-fills it with that track's values
 * through from(), and returns it so the caller can adjust fields and call build(). The checks run
 * in a fixed order: video, audio, AttachmentTrackInfo, then AttachmentTrack. A track matching
 * several types therefore gets the builder of its first match.
 */
package de.lanteno.media.av.g.builder;

import de.lanteno.media.av.info.AttachmentTrack;
import de.lanteno.media.av.info.AttachmentTrackInfo;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;

public class BuilderFactory2
{
    public static StreamBuilder<?> create( MediaTrack stream )
    {
        if( stream instanceof VideoTrack )
        {
            VideoTrack vs = (VideoTrack) stream;
            FrameContextBuilder<?> builder = new FrameContextBuilder<>();
            builder.from( vs );
            return builder;
        }
        else if( stream instanceof AudioTrack )
        {
            AudioTrack as = (AudioTrack) stream;
            AudioStreamBuilder<?> builder = new AudioStreamBuilder<>();
            builder.from( as );
            return builder;
        }
        else if( stream instanceof AttachmentTrackInfo )
        {
            AttachmentTrackInfo ss = (AttachmentTrackInfo) stream;
            SubtitleStreamBuilder builder = new SubtitleStreamBuilder();
            builder.from( ss );
            return builder;
        }
        else if( stream instanceof AttachmentTrack )
        {
            AttachmentTrack ds = (AttachmentTrack) stream;
            DataStreamBuilder builder = new DataStreamBuilder();
            builder.from( ds );
            return builder;
        }
        else
        {
            // A null track also ends here, because instanceof is false for null; the message then
            // reads "No builder type found for null".
            throw new IllegalArgumentException( "No builder type found for " + stream );
        }
    }
}
