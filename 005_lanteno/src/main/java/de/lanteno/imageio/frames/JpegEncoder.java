/*
 * Compresses each RGB24 or RGBA image into a JPEG with TurboJPEG, one output buffer per input
 * buffer. setup checks the pixel format, describes the output as a JPEG stream with YUV420P layout
 * and creates the compressor handle that process uses and dispose destroys, so setup must run
 * before the first process call. Each compressed buffer is freed through TurboJPEG when the
 * emitted buffer is released.
 */
package de.lanteno.imageio.frames;

import com.google.common.base.Preconditions;

import de.lanteno.imageio.turbojpeg.PixelFormat;
import de.lanteno.imageio.turbojpeg.Subsampling;
import de.lanteno.imageio.turbojpeg.TurboJPEG;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.CodecId;
import de.lanteno.media.av.TimingInfo;
import de.lanteno.media.av.VideoPixelFormat;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FilterSetup;
import de.lanteno.media.av.filter.OutputTiming;
import de.lanteno.media.av.filter.SetupAction;
import de.lanteno.media.av.stream.ImageInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.VideoStreamInfo;
import de.lanteno.media.av.stream.builder.VideoStreamInfoBuilder;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyFactory;

import java.nio.ByteBuffer;

/**
 * Compresses RGB images to JPEG using TurboJPEG.
 */
public class JpegEncoder extends Filter {

  /**
   * Quality passed to TurboJPEG on every compress call, default 75; read per image, so a change
   * applies from the next buffer on.
   */
  private final Property<Integer> jpegQuality = PropertyFactory.create("jpegQual", 75, false, Integer.class, this);
  
  private VideoStreamInfo output;
  
  private TurboJPEG.tjhandle compressor;

  public Property<Integer> getJpegQuality() {
    return jpegQuality;
  }

  @Override
  public FilterSetup setup(StreamInfo frame) {
    
    Preconditions.checkArgument(frame instanceof VideoStreamInfo);
    VideoStreamInfo providedS = (VideoStreamInfo) frame;
    
    VideoPixelFormat pf = providedS.getPixelFormat();
    Preconditions.checkArgument(pf == VideoPixelFormat.RGB24 || pf == VideoPixelFormat.RGBA);

    var ssBuilder = new VideoStreamInfoBuilder();
    ssBuilder.from(providedS);
    // YUV420P matches the 4:2:0 subsampling used in process.
    ssBuilder.setPixelFormat(VideoPixelFormat.YUV420P);
    ssBuilder.setCodec(CodecId.JPEG);
    ssBuilder.setTiming((TimingInfo) null);
    ssBuilder.setLength(0);
    ssBuilder.setPositions(new long[0]);
    for (var c : ssBuilder.getAttributeTypes()) {
      ssBuilder.removeAttribute(c);
    }
    this.output = ssBuilder.build();
    
    compressor = TurboJPEG.createCompressor();
    
    return FilterSetup.withOutput(output, SetupAction.APPLY, OutputTiming.STANDARD);
  }

  @Override
  public Buffer process(Buffer input) {
    if (input == null) {
      // Nothing is buffered between calls, so end of input produces no further output.
      return null;
    }
    
    final ByteBuffer pixels = input.getData(0);
    ImageInfo imgInfo = input.getAttribute(ImageInfo.class);
    VideoPixelFormat pf = imgInfo.getPixelFormat();
    // Checked per image as well, because the TurboJPEG pixel format passed below is chosen from
    // this image's own format, with its line size as row pitch.
    Preconditions.checkArgument(pf == VideoPixelFormat.RGB24 || pf == VideoPixelFormat.RGBA);
    /* other parameters are already inherent in the input image (format + size) */
    
    final ByteBuffer compressed = TurboJPEG.compress(compressor, pixels, 
        imgInfo.getWidth(), imgInfo.getLineSize(0), imgInfo.getHeight(), 
        pf == VideoPixelFormat.RGB24 ? PixelFormat.TJPF_RGB : PixelFormat.TJPF_RGBA, 
        Subsampling.TJSAMP_420, 
        jpegQuality.get(), 
        0);
    
    ByteBuffer destinationBuffer = compressed;
    BufferBuilder imageBuffer = new BufferBuilder();
    // The output buffer carries only the stream description; no ImageInfo attribute is set on it.
    imageBuffer.setAttribute(StreamInfo.class, output);
    imageBuffer.addData(destinationBuffer);
    imageBuffer.onRelease(() -> TurboJPEG.free(destinationBuffer));
    return imageBuffer.build();
  }

  @Override
  public void dispose() {
    TurboJPEG.destroy(compressor);
  }

}
