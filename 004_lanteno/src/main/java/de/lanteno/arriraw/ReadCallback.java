/*
 * Fills a native buffer for ArriMXF, which returns the result as is and turns an IOException into
 * -1.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.BytePointer;

import java.io.IOException;

public interface ReadCallback {

  public long read(BytePointer buffer, long offset, long length, long sizeToRead,
      FileOffset fileOffset) throws IOException;

}
