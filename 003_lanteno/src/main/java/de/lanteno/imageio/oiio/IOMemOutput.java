/*
 * Collects encoded output in native memory. A native byte vector receives the bytes, and update
 * writes its data address and size into two native cells that Java then reads.
 * ImageOutput.createInMemory passes the vector to the writer, and ImageOutput.close calls update
 * after the native close. Because of this, hasData, getSize and the buffer views reflect the
 * output only after that close. createInputBuffer wraps the same memory for reading without owning
 * it.
 */
package de.lanteno.imageio.oiio;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

import java.nio.ByteBuffer;

public class IOMemOutput implements Disposable {
  /**
   * Native cell holding a byte address, written by update from the vector.
   */
  final PPointer<Byte> dataPointer;
  final LongPointer sizePointer;
  final long vector;

  private IOMemOutput(PPointer<Byte> dataPointer, LongPointer sizePointer) {
    this.dataPointer = dataPointer;
    this.sizePointer = sizePointer;
    this.vector = allocateByteVector();
  }

  public static IOMemOutput create() {
    PPointer<Byte> dataPointer = PPointer.allocate(Byte.class);
    LongPointer sizePointer = LongPointer.allocate();
    return new IOMemOutput(dataPointer, sizePointer);
  }

  void update() {
    updateFromVector(vector, dataPointer.getPeer(), sizePointer.getPeer());
  }

  private static native long allocateByteVector();
  private static native void deleteByteVector(long vector);
  private static native void updateFromVector(long vector, long dataPointer, long sizePointer);

  /**
   * The result depends on update having run, since only update writes the address into
   * dataPointer.
   */
  public boolean hasData() {
    return dataPointer.getPointer().getPeer() != 0;
  }

  public ByteBuffer getByteBuffer() {
    return getBytePointer().asByteBuffer(getSize());
  }

  public BytePointer getBytePointer() {
    return dataPointer.getPointer().asBytePointer();
  }

  public long getSize() {
    return sizePointer.getBoxedValue();
  }

  public ImageMemoryBuffer createInputBuffer() {
    if (!hasData()) {
      System.err.println("no data found");
    }
    Preconditions.checkState(this.hasData(), "Cannot create input view without data");
    // Wrapped without ownership, so disposing the returned buffer leaves this memory in place.
    return ImageMemoryBuffer.wrap(this.getBytePointer(), getSize());
  }

  @Override
  public void dispose() {
    // The vector is deleted only when its handle is nonzero; the two cells are released in every
    // case.
    if (this.vector != 0) {
      deleteByteVector((this.vector));
    }
    STDLib.release(this.dataPointer);
    STDLib.release(this.sizePointer);
  }
}
