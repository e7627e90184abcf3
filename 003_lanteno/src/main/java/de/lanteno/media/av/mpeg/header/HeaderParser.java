package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;
import de.lanteno.bitio.BitWriter;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class HeaderParser {

  public static final int SEQUENCE_START_CODE_PICTURE = 0x00;
  public static final int USER_DATA_START_CODE = 0xb2;
  public static final int SEQUENCE_HEADER_CODE = 0xb3;
  public static final int EXTENSION_START_CODE = 0xb5;
  public static final int GROUP_START_CODE = 0xb8;

  public static final int SLICE_MIN_CODE = 0x01;
  public static final int SLICE_MAX_CODE = 0xaf;

  /**
   * Headers come back in stream order; data without a start code gives an empty list. Each search
   * resumes at offset + length of the previous header.
   */
  public static Iterable<StreamHeader> readAll(ByteBuffer data) {
    List<StreamHeader> headers = new LinkedList<StreamHeader>();

    StreamHeader h;
    int curOffset = 0;
    while ((h = HeaderParser.readAt(data, curOffset)) != null) {
      headers.add(h);
      curOffset = h.length() + h.offset();
    }
    return headers;
  }

  public static StreamHeader readFirst(ByteBuffer data) {
    return readAt(data, 0);
  }

  public static StreamHeader readAt(ByteBuffer data, int offset) {
    int currentOffset = offset;
    BitReader reader = new BitReader(data, offset);

    // slide a 4 byte window over the data until a 0x000001xx start code is found
    int i = reader.readInt();
    // The position counts bytes here, so the position minus 4 is the offset of the start code that
    // was just matched.
    while (reader.getBytePosition() < data.limit() - 3) {
      // Matches 00 00 01 xx. The low byte picks the header type.
      if ((i & 0xffffff00) == 0x100) {
        int md = i & 0xff;
        switch (md) {
          case SEQUENCE_START_CODE_PICTURE :
            return PictureHeader.parse(data, (int) (reader.getBytePosition() - 4));
          case GROUP_START_CODE : return GopHeader.parse(data, (int) (reader.getBytePosition() - 4));
          case USER_DATA_START_CODE : return UserDataHeader.parse(data, (int) (reader.getBytePosition() - 4));

          case SEQUENCE_HEADER_CODE:
            return SequenceHeader.parse(data, (int) (reader.getBytePosition() - 4));

          case EXTENSION_START_CODE:
            // the extension type is the upper nibble of the byte after the start code
            int type = (data.get((int) reader.getBytePosition()) & 0xff) >> 4;
            return ExtensionHeader.create(data, (int) (reader.getBytePosition() - 4), type);

          default:
            // Codes 0x01..0xaf are slices. Any other code throws instead of being skipped.
            if (SLICE_MIN_CODE <= md && md <= SLICE_MAX_CODE) {
              return SliceHeader.parse(data, (int) (reader.getBytePosition() - 4), md);
            }
            throw new IllegalStateException("unknown metadata 0x" + String.format("%02x", md));

        }
      }
      // Shifts in the next byte, so the window always holds the last four bytes read.
      i = i << 8 | reader.readByte();
    }
    // Returns null when no start code is found before the end of the data.
    return null;
  }

  public static <T extends StreamHeader> T read(ByteBuffer data, Class<T> type) {
    return read(data, 0, type);
  }

  /**
   * Returns the first header of the given type at or after offset, or null. Headers of other types
   * are skipped by their length.
   */
  public static <T extends StreamHeader> T read(ByteBuffer data, int offset, Class<T> type) {
    StreamHeader h;
    int curOffset = offset;
    while ((h = HeaderParser.readAt(data, curOffset)) != null) {
      if (type.isInstance(h)) {
        return type.cast(h);
      }
      curOffset = h.length() + h.offset();
    }
    return null;
  }

  /**
   * Reads a certain header type from a specific offset, on an eventually following
   * header of {@param stopType} will stop parsing and return <tt>null</tt>
   *
   * @param data Buffer to read from
   * @param offset Search start offset
   * @param type Header to read
   * @param stopType class of header to stop reading on
   * @param <T> Header type to return
   * @param <S> terminator Header
   * @return the first header of the requested type, or <tt>null</tt> if none was found
   */
  public static <T extends StreamHeader, S extends StreamHeader> T readFrom(ByteBuffer data, int offset, Class<T> type, Class<S> stopType) {
    StreamHeader h;
    int curOffset = offset;
    while ((h = HeaderParser.readAt(data, curOffset)) != null) {
      if (type.isInstance(h)) {
        return type.cast(h);
      }
      if (stopType.isInstance(h)) {
        return null;
      }
      curOffset = h.length() + h.offset();
    }
    return null;
  }

  /**
   * Throws IllegalStateException unless the four bytes at offset are 00 00 01 followed by type.
   */
  static void checkStartCode(ByteBuffer data, int offset, int type) {
    BitReader reader = new BitReader(data, offset);
    int i = reader.readInt();
    int startCode = 0x100 | type;
    Preconditions.checkState(startCode == i,
        String.format("invalid packet data, expected %08x, was  %08x", startCode, i));
  }

  static void writeStartCode(ByteBuffer data, int offset, int type) {
    BitWriter w = new BitWriter(data, offset);
    w.writeInt(0x100 | type);
  }

  public static <T extends StreamHeader> T create(ByteBuffer data, Class<T> headerType) {
    return create(data, 0, headerType);
  }

  /**
   * Only PictureHeader is supported; other types throw IllegalArgumentException. Only the start
   * code is written; the rest of the header bytes are left as they are in the buffer.
   */
  public static <T extends StreamHeader> T create(ByteBuffer data, int offset, Class<T> headerType) {
    StreamHeader header = null;
    if (headerType == PictureHeader.class) {
      header = PictureHeader.wrap(data, offset);
    }
    if (header == null) {
      throw new IllegalArgumentException(String.format("unknown type %s", headerType.getName()));
    }
    writeStartCode(data, offset, header.startCode());
    return headerType.cast(header);
  }



}
