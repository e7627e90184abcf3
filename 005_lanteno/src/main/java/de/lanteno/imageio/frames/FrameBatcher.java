/*
 * Stacks a fixed number of consecutive RGB24 or RGBA images vertically into one natively allocated
 * buffer. setup describes the output stream as the input stream with its height multiplied by
 * numberOfImages. process copies each incoming image into the next slot and emits the combined
 * buffer once the count is reached, or emits the partial batch when input ends. flush hands the
 * native memory to the emitted buffer, which frees it on release, and resets the batch state so
 * the next image starts a new allocation.
 */
package de.lanteno.imageio.frames;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.TimingInfo;
import de.lanteno.media.av.VideoPixelFormat;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FilterSetup;
import de.lanteno.media.av.filter.OutputTiming;
import de.lanteno.media.av.filter.SetupAction;
import de.lanteno.media.av.stream.ImageInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.VideoStreamInfo;
import de.lanteno.media.av.stream.builder.ImageInfoBuilder;
import de.lanteno.media.av.stream.builder.VideoStreamInfoBuilder;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyFactory;

/**
 * Joins a number of consecutive images into one buffer, one image below the other.
 */
public class FrameBatcher extends Filter {

  /**
   * Images per batch, default 2; read both when sizing the allocation and on every flush check.
   */
  private final Property<Integer> numberOfImages = PropertyFactory.create("numberOfImages", 2, false, Integer.class, this);
  
  private VideoStreamInfo source;
  
  private BytePointer nativeBuffer;
  
  private ImageInfo imgInfo;
  private long imgBytes;
  
  private int count;

  public Property<Integer> getNumberOfImages() {
    return numberOfImages;
  }

  @Override
  public FilterSetup setup(StreamInfo frame) {
    
    Preconditions.checkArgument(frame instanceof VideoStreamInfo);
    VideoStreamInfo providedS = (VideoStreamInfo) frame;
    
    VideoPixelFormat pf = providedS.getPixelFormat();
    Preconditions.checkArgument(pf == VideoPixelFormat.RGB24 || pf == VideoPixelFormat.RGBA);

    var ssBuilder = new VideoStreamInfoBuilder();
    ssBuilder.from(providedS);
    ssBuilder.setHeight(providedS.getHeight() * numberOfImages.get());
    ssBuilder.setTiming((TimingInfo) null);
    ssBuilder.setLength(0);
    ssBuilder.setPositions(new long[0]);
    for (var c : ssBuilder.getAttributeTypes()) {
      ssBuilder.removeAttribute(c);
    }
    this.source = ssBuilder.build();
    
    return FilterSetup.withOutput(source, SetupAction.APPLY, OutputTiming.DELAY);
  }

  @Override
  public Buffer process(Buffer input) {
    
    if (input == null) {
      // A null input marks end of input; a partially filled batch is still emitted, with fewer
      // images stacked.
      return count != 0 ? flush() : null;
    }
    
    if (count == 0) {
      imgInfo = input.getAttribute(ImageInfo.class);
      // Bytes per image including row padding, e.g. 480 rows with a line size of 1920 give 921600
      // bytes; every later image in the batch is copied with this size, so all must match the
      // first.
      imgBytes = (long) imgInfo.getHeight() * imgInfo.getLineSize(0);
      nativeBuffer = 
          STDLib.alignedMalloc(imgBytes * numberOfImages.get(), 16).asBytePointer();
    }
    
    // The image with index count lands at offset imgBytes * count, directly below the previous
    // one.
    STDLib.memcpy(nativeBuffer.offset(imgBytes * count), 
        Pointer.fromByteBuffer(input.getData(0)), imgBytes);
    
    return ++count == numberOfImages.get() ? flush() : null;
  }
  
  private Buffer flush() {
    
    var infoBuilder = new ImageInfoBuilder();
    infoBuilder.from(imgInfo);
    infoBuilder.setHeight(imgInfo.getHeight() * count);
    
    BufferBuilder batch = new BufferBuilder();
    batch.setAttribute(StreamInfo.class, source);
    batch.setAttribute(ImageInfo.class, infoBuilder.build());
    // Captured locally because the field is cleared below; from here on the release callback owns
    // the memory.
    final BytePointer buffer = nativeBuffer;
    batch.addData(buffer.asByteBuffer(imgBytes * count));
    batch.onRelease(() -> STDLib.alignedFree(buffer));
    nativeBuffer = null;
    imgInfo = null;
    imgBytes = 0;
    count = 0;
    return batch.build();
  }

  @Override
  public void dispose() {
    if (nativeBuffer != null) {
      STDLib.alignedFree(nativeBuffer);
    }
  }

}
