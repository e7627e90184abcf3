/*
 * Wraps a native LibRaw handle created in the constructor. open reads the whole content into
 * native memory, passes its address and size to the native side and keeps the buffer until
 * dispose, which frees it and then the handle. On any failure during open both are released before
 * the exception is rethrown.
 */
package de.lanteno.imageio.libraw;

import com.google.common.base.Preconditions;

import de.lanteno.base.LifecycleService;
import de.lanteno.content.Content;
import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class LibRaw extends ImageIO implements LifecycleService {
  
  private long handle;
  
  private ByteBuffer inputBuffer;
  
  private static native long create0();
  
  private LibRaw() {
    handle = create0();
    // A zero handle means native creation failed.
    Preconditions.checkState(handle != 0);
  }

  public static LibRaw open(Content content) throws LibRawException, IOException {
    /* The whole content is read into native memory and handed to LibRaw. */
    
    LibRaw lr = new LibRaw();
    long size = content.getSize();
    ByteBuffer buffer = STDLib.malloc(size).asByteBuffer(size);
    try {
      try (ReadableByteChannel cha = content.openChannel()) {
        // Reads until the buffer is full or the channel reports end of stream.
        while (buffer.hasRemaining() && cha.read(buffer) >= 0) { }

        LibRawException.check(
            lr.open_buffer0(lr.handle, 
            Pointer.fromByteBuffer(buffer).getPeer(), size));

        lr.inputBuffer = buffer;
        
        return lr;
      }
    } catch (Exception e) {
      // Attached so that dispose frees the native buffer along with the handle.
      lr.inputBuffer = buffer;
      lr.dispose();
      throw e;
    }
  }
  
  private native int open_buffer0(long handle, long buffer, long size);
  
  public void unpackThumbnail() throws LibRawException {
    LibRawException.check(unpack_thumb0(handle));
  }
  
  private native int unpack_thumb0(long handle);

  public libraw_data_t getImageData() {
    return new libraw_data_t(imgdata0(handle));
  }
  
  private native long imgdata0(long handle);
  
  @Override
  public void dispose() {
    STDLib.free(inputBuffer);
    dispose0(handle);
  }
  
  private native void dispose0(long handle);

}
