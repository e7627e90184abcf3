/*
 * Builder for FfmpegCodec2 that keeps the ffmpeg codec id and hands all other settings to
 * VideoEncoderBuilder. The typed with-methods call the superclass setters directly and return this
 * for chaining. The overridden build, setIntraOnly and addPixelFormats route back through the
 * with-methods. The with-methods must therefore keep their explicit super calls, or the two sets
 * of methods would call each other without end.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.VideoEncoderBuilder;

public class FfmpegCodecBuilder extends VideoEncoderBuilder {
   private final FfmpegCodec codecId;
   public FfmpegCodecBuilder(FfmpegCodec codecId, String name) {
      super((VideoCodec) codecId.getSpecification(), "ffmpeg libavcodec",name);
      this.codecId = codecId;
   }

   public FfmpegCodec2 createCodec(){
      return new FfmpegCodec2(codecId, name, pixelFormats, intraOnly);
   }

   public FfmpegCodecBuilder withPixelFormats(PixelFormat... pixelFormats) {
      super.addPixelFormats(pixelFormats);
      return this;
   }

   public FfmpegCodecBuilder withIntraOnly(boolean intraOnly){
      super.setIntraOnly(intraOnly);
      return this;
   }

   @Override
   public VideoEncoder build() {
      return createCodec();
   }

   @Override
   public VideoEncoderBuilder setIntraOnly(boolean intraOnly) {
      return withIntraOnly(intraOnly);
   }

   @Override
   public VideoEncoderBuilder addPixelFormats(PixelFormat[] pixelFormats) {
      return withPixelFormats(pixelFormats);
   }
}
