/*
 * Pairs a native byte address with a length and records whether this object owns the memory.
 * allocate takes 16-byte-aligned memory and owns it, so dispose frees it with the aligned free.
 * wrap borrows memory from elsewhere, such as IOMemOutput, and dispose leaves that memory
 * untouched.
 */
package de.lanteno.imageio.oiio;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;

import java.nio.ByteBuffer;

public class ImageMemoryBuffer implements Disposable {

  private BytePointer pointer;
  private long length;
  private boolean owned;

  private ImageMemoryBuffer(BytePointer ptr, long length, boolean owned) {
    // Both factories reject a null or zero address, and a length of zero or less.
    checkArgument(ptr != null && ptr.getPeer() != 0);
    checkArgument(length > 0);
    this.pointer = ptr;
    this.length = length;
    this.owned = owned;
  }

  public static ImageMemoryBuffer allocate(long length) {
    var ptr = STDLib.alignedMalloc(length, 16).asBytePointer();
    return new ImageMemoryBuffer(ptr, length, true);
  }

  public static ImageMemoryBuffer wrap(BytePointer ptr, long length) {
    return new ImageMemoryBuffer(ptr, length, false);
  }

  @Override
  public void dispose() {
    if (owned && pointer != null && pointer.getPeer() != 0) {
      STDLib.alignedFree(pointer);
    }
  }

  public ByteBuffer asByteBuffer() {
    return pointer.asByteBuffer(length);
  }

  public BytePointer getPointer() {
    return pointer;
  }

  public long getLength() {
    return length;
  }
}
