/*
 * Binds a native MXF reader to Java. openWithStatus passes a Callbacks holder to the native open
 * call and gets back a file handle and a callbacks value through temporary native cells; the
 * returned handle wrapper keeps that value so close can hand it back. Between open and close, the
 * handle is used for duration, clip header, frame metadata, CP data and frame buffers, and each
 * non-void native status is checked by ArriRawException. The private static methods
 * callReadCallback, callAttribCallback and logHandler have no Java callers in this class; they
 * turn primitive arguments into calls on the user callbacks and SLF4J log calls.
 */
package de.lanteno.arriraw;

import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArriMXF extends ArriRawLibrary {

  /**
   * Per-thread switch, true by default; setLoggingEnabled affects only the calling thread's log
   * output.
   */
  private final static ThreadLocal<Boolean> logEnabled = ThreadLocal.withInitial(() -> true);
  private static Logger logger = LoggerFactory.getLogger(ArriMXF.class);

  static {
    initIDs();
  }

  private static native void initIDs();

  private static long callReadCallback(long bufferAddr, long offset, long length, long readLength,
      int fileOffsetVal, Callbacks callbacks) {
    BytePointer buffer = new VoidPointer(bufferAddr).asBytePointer();
    FileOffset fileOffset;
    // Only 0 selects the start; any other value, including negative ones, selects the end.
    if (fileOffsetVal == 0) {
      fileOffset = FileOffset.arrimxf_fileoffset_start;
    } else {
      fileOffset = FileOffset.arrimxf_fileoffset_end;
    }
    try {
      return callbacks.readCallback.read(buffer, offset, length, readLength, fileOffset);
    } catch (IOException ioex) {
      logger.error("ReadCallback failed", ioex);
    }
    // -1 is returned only for an IOException; other exceptions from the callback propagate.
    return -1;
  }

  private static long callAttribCallback(Callbacks callbacks) {
    try {
      return callbacks.attribCallback.getAttributes();
    } catch (IOException ioex) {
      logger.error("AttribCallback failed", ioex);
    }
    return -1;
  }

  private static void logHandler(byte[] text, int level) {
    if (!logEnabled.get()) {
      return;
    }
    String message = null;
    if (text != null) {
      message = new String(text, StandardCharsets.UTF_8);
    }
    LogLevel logLevels[] = LogLevel.values();
    // The level is taken as an ordinal of LogLevel; e.g. 3 maps to arrimxf_ll_status and is logged
    // at info, while 7 or -1 gives the warning here.
    if (level < 0 || level >= logLevels.length) {
      logger.warn("Unknown loglevel {} for message: {}", level, message);
    } else {
      switch (logLevels[level]) {
        case arrimxf_ll_error:
        case arrimxf_ll_critical:
          logger.error(message);
          break;
        case arrimxf_ll_warning:
          logger.warn(message);
          break;
        case arrimxf_ll_status:
          logger.info(message);
          break;
        case arrimxf_ll_progress:
        case arrimxf_ll_debug:
          logger.debug(message);
          break;
        case arrimxf_ll_everything:
          logger.trace(message);
          break;
        default:
          logger.warn("Unknown loglevel {} for message: {}", logLevels[level], message);
          break;
      }
    }
  }

  public static void setLoggingEnabled(boolean enabled) {
    logEnabled.set(enabled);
  }

  public static ArriMXF$arrimxf_file_t open(ReadCallback readCallback,
      AttribCallback attribCallback) {
    final IntPointer status = IntPointer.allocate();
    try {
      final ArriMXF$arrimxf_file_t file = openWithStatus(readCallback, attribCallback, status);
      ArriRawException.checkResult(status.getInt());
      return file;
    } finally {
      // The status cell is freed even when checkResult throws.
      STDLib.free(status);
    }
  }

  public static ArriMXF$arrimxf_file_t openWithStatus(ReadCallback readCallback,
      AttribCallback attribCallback, IntPointer status) {
    // One pointer-sized native cell into which the native open writes the file handle; it is freed
    // in the finally block after the handle value is copied out.
    final PPointer pFile = STDLib.allocate(1L, Library.pointerType).asPPointer();
    try {
      long pCallbacks = arrimxf_open(new Callbacks(readCallback, attribCallback),
          status.getPeer(), pFile.getPeer());
      // On a nonzero status, null is returned and the caller must inspect the status it supplied.
      if (status.getInt() != 0) {
        return null;
      }
      // pCallbacks is the value returned by the native open and must reach arrimxf_close
      // unchanged.
      return new ArriMXF$arrimxf_file_t(pCallbacks, pFile.getPointer().getPeer());
    } finally {
      STDLib.free(pFile);
    }
  }

  private static native long arrimxf_open(Callbacks callbacks, long pstatus, long pfile);

  public static long getDuration(ArriMXF$arrimxf_file_t file) {
    final LongPointer duration = LongPointer.allocate();
    try {
      ArriRawException.checkResult(arrimxf_get_duration(file.getPeer(), duration.getPeer()));
      return duration.getLong();
    } finally {
      STDLib.free(duration);
    }
  }

  private static native int arrimxf_get_duration(long file, long duration);

  public static ArriFileHeaderV3 getClipHeader(ArriMXF$arrimxf_file_t file) {
    final Pointer<ArriFileHeaderV3> header = STDLib.allocateStruct(ArriFileHeaderV3.class);
    int result = arrimxf_get_clip_arri_4k_header(file.getPeer(), header.getPeer());
    if (result != 0) {
      // The header is freed only on failure; on success its memory is not freed here and is
      // wrapped by the returned header.
      STDLib.free(header);
      ArriRawException.checkResult(result);
    }
    return new ArriFileHeaderV3(header.getPeer());
  }

  private static native int arrimxf_get_clip_arri_4k_header(long file, long header);

  public static void readFrameMetadata(ArriMXF$arrimxf_file_t file, long frame,
      ArriFileHeaderV3 header) {
    ArriRawException.checkResult(
        arrimxf_get_frame_arri_metadata(file.getPeer(), frame, header.getPeer()));
  }

  private static native int arrimxf_get_frame_arri_metadata(long file, long frame, long metadata);

  public static void readCpData(ArriMXF$arrimxf_file_t file, long frame,
      arrimxf_cpbuffer_t buffer) {
    ArriRawException
        .checkResult(arrimxf_get_cp_data(file.getPeer(), frame, buffer.getPeer()));
  }

  private static native int arrimxf_get_cp_data(long file, long frame, long buffer);

  public static ByteBuffer createFrameBuffer(ArriMXF$arrimxf_file_t file, ArriFileHeaderV3 header,
      long frame) {
    final PPointer pBuffer = STDLib.allocate(1L, Library.pointerType).asPPointer();
    try {
      long size = arrimxf_create_ari_frame(file.getPeer(), header.getPeer(), frame,
          pBuffer.getPeer());
      if (size < 0) {
        // Any negative size is reported as status -1, whatever the native value was.
        throw new ArriRawException(-1);
      }
      BytePointer buffer = pBuffer.getPointer().asBytePointer();
      // Only the cell holding the buffer address is freed below; the frame buffer this ByteBuffer
      // views is not freed here.
      return buffer.asByteBuffer(size);
    } finally {
      STDLib.free(pBuffer);
    }
  }

  private static native long arrimxf_create_ari_frame(long file, long arriFileHeaderV3, long frame,
      long pBuffer);

  public static void close(ArriMXF$arrimxf_file_t file) {
    // Passes back the callbacks value kept from open together with the file handle.
    arrimxf_close(file.getPeer(), file.pCallbacks);
  }

  private static native void arrimxf_close(long file, long callbacks);

  /**
   * Holder handed to the native open; callReadCallback and callAttribCallback read its fields.
   */
  static class Callbacks {
    ReadCallback readCallback;
    AttribCallback attribCallback;

    Callbacks(ReadCallback readCallback, AttribCallback attribCallback) {
      this.readCallback = readCallback;
      this.attribCallback = attribCallback;
    }
  }

  public static class arrimxf_cp_sizes_t extends Struct<arrimxf_cp_sizes_t> {

    private arrimxf_cp_sizes_t(long peer) {
      super(peer);
    }

    @NativeFunction
    private static native long SIZEOF();
    /**
     * Struct size obtained from native code when the class is initialized.
     */
    public static final long SIZEOF = SIZEOF();

    public int video_hdr() {
      return video_hdr(peer);
    }
    private static native int video_hdr(long peer);

    public int video_size() {
      return video_size(peer);
    }
    private static native int video_size(long peer);

  }

  public static class arrimxf_cpbuffer_t extends Struct<arrimxf_cpbuffer_t> {

    private arrimxf_cpbuffer_t(long peer) {
      super(peer);
    }

    @NativeFunction
    private static native long SIZEOF();
    public static final long SIZEOF = SIZEOF();

    public Pointer<?> header_buffer() {
      return new VoidPointer(header_buffer(peer));
    }
    private static native long header_buffer(long peer);

    public Pointer<?> video_buffer() {
      return new VoidPointer(video_buffer(peer));
    }
    private static native long video_buffer(long peer);

    public int video_length() {
      return video_length(peer);
    }
    private static native int video_length(long peer);

  }
}
