/*
 * Contract for headers found at a buffer offset: start code, byte length, parsing, writer.
 */
package de.lanteno.media.av.mpeg.header;

public interface StreamHeader {
  public int startCode();
  public int length();
  public StreamHeader read();
  public HeaderWriter writer();
  public int offset();
  public interface HeaderWriter {
  }
}
