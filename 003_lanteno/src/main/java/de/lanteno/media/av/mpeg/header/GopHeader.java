/*
 * Reads and rewrites the group-of-pictures header at a fixed position in a shared ByteBuffer.
 * parse checks the 0x000001B8 start code and wrap does not; neither decodes anything until read()
 * fills the time code and the two flags from the four payload bytes. The inner GopHeaderWriter
 * writes the time code and closed flag back into the same buffer and updates this object's fields.
 * TimeCode2 holds a decoded time code and subtracts two of them, if needed by converting to frame
 * counts.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;
import de.lanteno.bitio.BitWriter;

import java.nio.ByteBuffer;

public class GopHeader implements StreamHeader {

  private final ByteBuffer buffer;
  private final int startOffset;

  private boolean closedGop;
  private boolean brokenGop;
  /**
   * Starts as ZERO so that toString and hashCode work before read().
   */
  private TimeCode2 timeCode = TimeCode2.ZERO;

  private GopHeader(ByteBuffer buffer, int startOffset) {
    Preconditions.checkNotNull(buffer);
    Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");

    this.buffer = buffer;
    this.startOffset = startOffset;
  }

  static GopHeader parse(ByteBuffer buffer, int startOffset) {
    HeaderParser.checkStartCode(buffer, startOffset, HeaderParser.GROUP_START_CODE);
    return new GopHeader(buffer, startOffset);
  }
  
  /**
   * Skips the start code check, unlike parse.
   */
  static GopHeader wrap(ByteBuffer buffer, int startOffset) {
    return new GopHeader(buffer, startOffset);
  }
  
  @Override public int startCode() {
    return HeaderParser.GROUP_START_CODE;
  }

  @Override
  public int offset() {
    return startOffset;
  }

  /**
   * Start code plus 32 payload bits: 25 time code bits, two flags and five zero bits.
   */
  @Override public int length() {
    return 8;
  }
  
  @Override public GopHeader read() {
    BitReader reader = new BitReader(buffer, startOffset + 4);
    readTimeCode(reader);
    closedGop = reader.readBoolean();
    brokenGop = reader.readBoolean();
    // The five trailing bits must be zero; anything else aborts with IllegalStateException.
    int check = reader.readBits(5);
    if (check != 0) {
      throw new IllegalStateException("warning: expected 0 but read 0x" + Integer.toHexString(check));
    }

    return this;
  }

  @Override
  public String toString() {
    return "GOPHeader{" + timeCode + ", closedGop=" + closedGop + ", brokenGop=" + brokenGop + '}';
  }

  /**
   * Compares only the decoded flags and time code, so headers at different offsets or in different
   * buffers can be equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GopHeader gopHeader = (GopHeader) o;

    if (brokenGop != gopHeader.brokenGop) return false;
    if (closedGop != gopHeader.closedGop) return false;
    if (!timeCode.equals(gopHeader.timeCode)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = closedGop ? 1 : 0;
    result = 31 * result + (brokenGop ? 1 : 0);
    result = 31 * result + timeCode.hashCode();
    return result;
  }

  private void readTimeCode(BitReader reader) {
    boolean dropFrame = reader.readBoolean();
    int hours = reader.readBits(5);
    int minutes = reader.readBits(6);
    int markerBit = reader.readBit();
    // The marker bit between minutes and seconds must be 1; 0 throws IllegalStateException.
    Preconditions.checkState(markerBit == 1, "expected 1, but read " + markerBit);
    int seconds = reader.readBits(6);
    int frames = reader.readBits(6);
    this.timeCode = new TimeCode2(dropFrame, hours, minutes, seconds, frames);
  }

  public TimeCode2 getTimeCode() {
    return timeCode;
  }

  public boolean isClosedGop() {
    return closedGop;
  }
  
  public GopHeaderWriter writer2() {
    return new GopHeaderWriter(this);
  }

  @Override public HeaderWriter writer() {
    return writer2();
  }

  public static class TimeCode2 {
    public static TimeCode2 ZERO = new TimeCode2(false, 0, 0, 0, 0);

    private final boolean dropFrame;
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final int frames;

    TimeCode2(boolean dropFrame, int hours, int minutes, int seconds, int frames) {
      this.dropFrame = dropFrame;
      this.hours = hours;
      this.minutes = minutes;
      this.seconds = seconds;
      this.frames = frames;
    }
    
    /**
     * Fast path when other holds only frames and no more than ours: the frame fields are
     * subtracted directly, e.g. 00:00:10:20 minus 00:00:00:05 gives 00:00:10:15. With dropFrame
     * the fast path needs four frames of headroom. Anything else goes through absolute frame
     * counts and fromFrames.
     */
    public TimeCode2 subtract(TimeCode2 other, int framerate) {
      boolean otherOnlyFrames = other.hours == 0 && other.minutes == 0 && other.seconds == 0;
      if (!dropFrame && otherOnlyFrames && other.frames <= this.frames) {
        return new TimeCode2(dropFrame, hours, minutes, seconds, frames - other.frames);
      }
      
      if (dropFrame && otherOnlyFrames && other.frames <= this.frames-4) {
        return new TimeCode2(dropFrame, hours, minutes, seconds, frames - other.frames);
      }
      
      long delta = toFrames(framerate) - other.toFrames(framerate);
      return fromFrames(delta, framerate);
    }
    
    /**
     * Splits a frame count into display fields at a constant rate, e.g. 1805 at 30 gives 0 h, 1
     * min, 0 s, 5 frames.
     */
    private TimeCode2 fromFrames(long frames, int framerate) {
      long totalSecs = frames / framerate; // ignore drop frame issues
      int displayFrames = (int) (frames % framerate);
      int displaySeconds = (int) (totalSecs % 60);
      int displayMinutes = (int) ((totalSecs / 60) % 60);
      int displayHours = (int) (totalSecs / 3600);
      return new TimeCode2(dropFrame, displayHours, displayMinutes, displaySeconds, displayFrames);
    }
    
    /**
     * Example: 00:01:00:05 at 30 gives 60*30+5 = 1805 frames. With dropFrame, minutes=1 removes
     * 2*(1-0) = 2, giving 1803. Rates other than 30 and 60 drop nothing.
     */
    private long toFrames(int framerate) {
      int minutes = this.hours*60 + this.minutes;
      long n = ((long) minutes * 60 + this.seconds) * framerate + this.frames;
      
      // drop frame: 2 (or 4) frames dropped per minute, except every tenth minute
      if (dropFrame) {
        int dropped = 0;
        if (framerate == 30) {
          dropped = 2;
        } else if (framerate == 60) {
          dropped = 4;
        }
        n -= (dropped * (minutes - (minutes / 10)));
      }
      
      return n;
    }
    
    /**
     * Because framerate is an int, the first branch holds only at 30 and the second only at 60;
     * any other rate returns the input unchanged.
     */
    private long addDroppedFrames(long frames, int framerate) {
       int numberDroppedFrames = 0;
      int droppedFramesPerHour = 17982;
      long z = frames / droppedFramesPerHour;
      long y = frames % droppedFramesPerHour;
      if (29.97 < framerate && framerate <= 30) {
        numberDroppedFrames = 2;
      } else if (59 < framerate && framerate <= 60) {
        numberDroppedFrames = 4;
      } else {
        return frames;
      }
      long factor = 9 * numberDroppedFrames;
      long q = factor * z + (numberDroppedFrames * ((y - 2) / 1798));
      return frames + q;
    }

    @Override
    public String toString() {
      // Drop-frame codes put ';' before the frame field, e.g. [01:02:03;04]; others use ':'.
      return String.format("[%02d:%02d:%02d%s%02d]", hours, minutes, seconds, dropFrame ? ";" : ":", frames);
    }
  }

  /**
   * Writes into the header's buffer and keeps the header object's fields in step; obtained through
   * writer2().
   */
  public class GopHeaderWriter implements HeaderWriter {

    private final BitWriter writer;
    private final GopHeader header;

    public GopHeaderWriter(GopHeader header) {
      this.header = header;
      writer = new BitWriter(header.buffer, header.startOffset);
    }
    
    public void setClosedGop(boolean closed) {
      header.closedGop = closed;
      // The 25 time code bits fill payload bits 0..24, so closedGop is payload bit 25: byte 3, bit
      // 1 of the payload, i.e. byte 7 counted from startOffset.
      writer.seek(4+3, 1);
      writer.writeBool(closed);
    }

    public void setTimeCode(TimeCode2 timecode) {
      header.timeCode = timecode;
      // Rewrites all 25 time code bits, setting the marker to 1, in the layout readTimeCode
      // expects.
      writer.seek(4, 0);
      writer.writeBool(timecode.dropFrame);
      writer.writeBits(timecode.hours, 5);
      writer.writeBits(timecode.minutes, 6);
      writer.writeBit(1);
      writer.writeBits(timecode.seconds, 6);
      writer.writeBits(timecode.frames, 6);
    }
  }
}
