/*
 * Tags a video stream as a recognised XDCAM profile by rewriting its track metadata with the
 * matching FourCC and profile description. setInMediaTrack detects the profile and builds the
 * replacement track only on a match. process then attaches that track to every buffer, or passes
 * buffers on unchanged when no track was built.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.info.profile.ProfileInfo;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.format.MediaFormat;

/**
 * A filter that sets Metadata to video frames that allows
 * knowing if video stream is a known XDCAM (HD) profile.
 * If it was set already then that information is overwritten.
 */
public class XdcamMetadataSetter extends BaseFilter {

    /** Internal storage for stream info which gets set in {@link #setInMediaTrack(MediaTrack)}. */
    public VideoTrack videoStream;
    
    @Override
    public FilterResult setInMediaTrack(MediaTrack inMediaTrack) {
        // Non-video input fails with IllegalStateException rather than IllegalArgumentException.
        Preconditions.checkState(inMediaTrack instanceof VideoTrack, this + " used with non-video stream " + inMediaTrack);
        VideoTrack inTrack = (VideoTrack) inMediaTrack;
        XdcamPreset profile = XdcamPreset.detect(inTrack);
        if (profile == null) {
            // With no matching preset the filter asks to be ignored and leaves videoStream as it
            // was.
            return FilterResult.ofAction(FilterAction.IGNORE);
        } else {
            FrameContextBuilder builder = new FrameContextBuilder();
            builder.from(inTrack);
            MediaFormat format = MediaFormat.fromType(profile);
            builder.setFourCc(FourCC.of(format.getCode()));
            ProfileInfo info = ProfileInfo.of(format.getDescription());
            builder.setInfo(ProfileInfo.class, info);
            this.videoStream = builder.build();
            
            return FilterResult.of(videoStream, FilterAction.APPLY);
        }
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        if (videoStream == null) {
            // Passes the input buffer on through retain when no profile track was built.
            return buffer.retain();
        } else {
            MediaBufferBuilder builder = MediaBufferBuilder.of(buffer, MetadataMode.PROPAGATE);
            // Sample metadata is set explicitly from the input, and the track metadata is replaced
            // by the profile-tagged track.
            builder.setMetadata(Sample.class, buffer.get(Sample.class));
            builder.setMetadata(MediaTrack.class, videoStream);
            return builder.build();
        }        
    }
    
    @Override
    public String toString() {
        return "XDCAMMetadataSetter";
    }
}
