/*
 * Video encoder that carries the ffmpeg codec id it was built from; it passes VideoEncoder that
 * id's specification cast to VideoCodec, plus a fixed library label, and getFfmpegCodec returns
 * the id.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;

import java.util.List;

public class FfmpegCodec2 extends VideoEncoder implements CodecSource {
   private final FfmpegCodec codecId;
   protected FfmpegCodec2(FfmpegCodec codecId, String name, List<PixelFormat> pixelFormats, boolean hardwareAccelerated) {
      super((VideoCodec) codecId.getSpecification(),"ffmpeg libavcodec",name, pixelFormats, hardwareAccelerated);
      this.codecId = codecId;
   }

   @Override
   public FfmpegCodec getFfmpegCodec() {
      return codecId;
   }
}
