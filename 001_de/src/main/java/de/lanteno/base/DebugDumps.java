/*
 * Debugging helpers that render the current call stack and raw data as text. Stack traces are
 * captured from a new Exception, sliced, and joined with the line separator through
 * StackTraceFormatter. Buffer dumps copy a window of bytes or shorts into an array, put the
 * buffer's position back, and format each value as zero-padded binary or hex separated by single
 * spaces.
 */
package de.lanteno.base;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class DebugDumps {
  /**
   * Frame 0 of the new Exception is this method itself, so starting at skip + 1 drops it plus skip
   * callers. For example, skip 1 and count 2 return stack entries 2 and 3, or fewer if the stack
   * is shorter.
   */
  public static List<StackTraceElement> getCurrentStackTrace(int skip, int count) {
    StackTraceElement[] stackTrace = new Exception().getStackTrace();
    List<StackTraceElement> result = new ArrayList<StackTraceElement>();
    for (int i = skip + 1; i < stackTrace.length && i - skip - 1 < count; i++) {
      result.add(stackTrace[i]);
    }
    return result;
  }

  public static Function<StackTraceElement, String> stackTraceFormatter() {
    return new StackTraceFormatter();
  }

  public static String getCurrentStackTraceString(int skip, int count) {
    return Joiner.on(LineSeparators.lineSeparator()).join(
        Iterables.transform(getCurrentStackTrace(skip, count), stackTraceFormatter()));
  }

  public static String toBinary32(int b) {
    // toBinaryString drops leading zeros, so padding to 32 with spaces and then turning the spaces
    // into '0' gives, for 5, 29 zeros followed by 101.
    return String.format("%32s", Integer.toBinaryString(b)).replace(' ', '0'); //$NON-NLS-1$
  }

  public static String toBinaryString(byte[] b) {
    if (b == null) {
      return "null"; //$NON-NLS-1$
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      // Masking with 0xFF stops sign extension, so byte -1 prints as 11111111 rather than
      // thirty-two ones.
      sb.append(String.format("%8s", Integer.toBinaryString(b[i] & 0xFF)).replace(' ', '0')); //$NON-NLS-1$
      if (i < b.length - 1) {
        sb.append(" "); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }

  public static String binaryDumpOf(ByteBuffer buffer, int numBytes) {
    return binaryDumpAt(buffer, numBytes, 0);
  }

  public static String binaryDumpAt(ByteBuffer buffer, int numBytes, int offset) {
    int pos = buffer.position();
    // offset counts from the current position, and get advances the position, so the position is
    // restored afterwards. A window past the limit makes get throw BufferUnderflowException.
    byte[] toDump = new byte[numBytes];
    buffer.position(pos + offset);
    buffer.get(toDump);
    buffer.position(pos);
    return toBinaryString(toDump);
  }

  public static String hexDump(byte[] b) {
    return toHexString(b);
  }

  public static String toHexString(byte[] b) {
    if (b == null) {
      return "null"; //$NON-NLS-1$
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      sb.append(String.format("%02x", b[i] & 0xFF)); //$NON-NLS-1$
      if (i < b.length - 1) {
        sb.append(" "); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }

  public static String shortsToHexString(short[] b) {
    if (b == null) {
      return "null"; //$NON-NLS-1$
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      sb.append(String.format("%04x", b[i] & 0xFFFF)); //$NON-NLS-1$
      if (i < b.length - 1) {
        sb.append(" "); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }

  public static String hexDump(ByteBuffer buffer) {
    // Reads the bytes from the current position up to the limit.
    return hexDumpOf(buffer, buffer.remaining());
  }

  public static String hexDumpOf(ByteBuffer buffer, int numBytes) {
    return hexDumpAt(buffer, numBytes, 0);
  }

  public static String hexDumpAt(ByteBuffer buffer, int numBytes, int offset) {
    int pos = buffer.position();
    byte[] toDump = new byte[numBytes];
    buffer.position(pos + offset);
    buffer.get(toDump);
    buffer.position(pos);
    return toHexString(toDump);
  }

  public static String shortDumpAt(ShortBuffer buffer, int numShorts, int offset) {
    int pos = buffer.position();
    short[] toDump = new short[numShorts];
    buffer.position(pos + offset);
    buffer.get(toDump);
    buffer.position(pos);
    return shortsToHexString(toDump);
  }
}
