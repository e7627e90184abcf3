package de.lanteno.media.components.transcoding;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.filter.FrameFilter.Action;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.RationalTime;

/**
 * firstFrame is never reset, so one instance serves a single stream from its first frame on.
 */
public class PtsDtsNormalizer extends BaseFilter {

  private boolean firstFrame = true;
  private long ptsOffset = 0L;
  public VideoTrack videoStream;

  @Override
  public Decision configure(Track stream) {
    VideoStreamBuilder b = new VideoStreamBuilder();
    b.copyFrom(stream);
    videoStream = b.buildVideoStream();
    return Decision.of(videoStream, Action.APPLY);
  }

  @Override
  public MediaBuffer process(MediaBuffer frame) {
    Source packet = frame.getMetadata(Source.class);

    // A negative first DTS becomes the offset that shifts all DTS values to start at zero
    if (firstFrame) {
      // Only the first frame decides the offset; a non-finite or non-negative first DTS leaves it
      // at 0. For example, a first DTS of -2 ticks gives an offset of -2, so a later DTS of 5
      // becomes 7.
      if (packet.getDts().isFinite() && packet.getDts().isBefore(RationalTime.ZERO)) {
        ptsOffset = packet.getDts().ticks;
      }
      firstFrame = false;
    }

    RationalTime pts = packet.getPts();
    RationalTime dts = packet.getDts();

    // A missing PTS takes the DTS from before the offset is subtracted. PTS is shifted by the
    // same offset, so it never falls below the DTS.
    if (!pts.isValid()) {
      pts = dts;
    }

    PacketBuilder b = new PacketBuilder();
    b.copyFrom(packet);
    b.setDts(dts.minusTicks(ptsOffset));
    b.setPts(pts.minusTicks(ptsOffset));
    MediaBufferBuilder bb = MediaBufferBuilder.fromPropagated(frame);
    bb.setMetadata(Source.class, b.build());
    bb.setMetadata(Track.class, videoStream);
    return bb.create();
  }

  @Override
  public String toString() {
    return "PTS/DTSNormalizer";
  }

}
