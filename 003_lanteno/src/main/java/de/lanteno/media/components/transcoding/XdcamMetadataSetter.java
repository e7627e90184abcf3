/*
 * Frame filter that relabels a video track matching an XDCAM preset. configure either derives a
 * track copy carrying the preset format's FourCC and name and asks to be applied, or asks to be
 * ignored. process then stamps each frame with that track while keeping its source metadata.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.av.MetadataMode;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.format.MediaFormat;

public class XdcamMetadataSetter extends BaseFilter {

  public VideoTrack videoStream;

  @Override
  public Decision configure(Track stream) {
    // Only video tracks are accepted; any other track throws IllegalStateException.
    checkState(stream instanceof VideoTrack, this + " used with non-video stream " + stream);
    VideoTrack vs = (VideoTrack) stream;
    XdcamPreset p = XdcamPreset.find(vs);
    if (p == null) {
      return Decision.of(Action.IGNORE);
    }

    VideoStreamBuilder b = new VideoStreamBuilder();
    b.copyFrom(vs);
    // The preset's media format supplies both the FourCC code and the label stored as the track's
    // Name extension.
    MediaFormat mf = MediaFormat.fromCodecId(p);
    b.setFourCC(FourCC.fromString(mf.getCode()));
    Name name = Name.of(mf.getLabel());
    b.putExtensionType(Name.class, name);
    videoStream = b.buildVideoStream();
    return Decision.of(videoStream, Action.APPLY);
  }

  @Override
  public MediaBuffer process(MediaBuffer frame) {
    // Unconfigured or ignored, so frames pass through unchanged.
    if (videoStream == null) {
      return frame.retain();
    }
    // All metadata is propagated first. Source is then set again, and Track is replaced by the
    // configured track.
    MediaBufferBuilder b = MediaBufferBuilder.from(frame, MetadataMode.PROPAGATE);
    b.setMetadata(Source.class, frame.getMetadata(Source.class));
    b.setMetadata(Track.class, videoStream);
    return b.create();
  }

  @Override
  public String toString() {
    return "XDCAMMetadataSetter";
  }

}
