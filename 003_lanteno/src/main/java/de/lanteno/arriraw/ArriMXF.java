package de.lanteno.arriraw;

import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArriMXF extends ArriRawLibrary {

    // arrimxf_fileoffset_t
    public enum FileOffsetMode {
        /**
         * Native code passes 0 for start; callReadCallback maps every other value to end.
         */
        arrimxf_fileoffset_start,
        arrimxf_fileoffset_end
    }

    /**
     * Definition of the different log levels supported.
     */
    public enum LogLevel {
        /**
         * Only errors that have forced the library to finish/abort a function call.
         */
        arrimxf_ll_error,

        /**
         * Critical issues, such as invalid formats, but that can be worked around without causing an error.
         */
        arrimxf_ll_critical,

        /**
         * Some issue or suspected error that is worth looking into for the advanced user.
         */
        arrimxf_ll_warning,

        /**
         * General feedback to show what the SDK is doing.
         */
        arrimxf_ll_status,

        /**
         * As arrimxf_ll_status but with periodic progress updates.
         */
         arrimxf_ll_progress,

        /**
         * Information that is useful in verifying correct operation of the SDK that can be safely
         * ignored by most users.
         */
        arrimxf_ll_debug,

        /**
         * Information that is useful in tracking or debugging very low-level problems.
         */
        arrimxf_ll_everything
    }

    public interface VoidCallback {
        public void invoke();
    }

    /** Callback function to read a block of data from the file.
     *
     * @param data Buffer to receive the read data.
     * @param fileoffset_mode How to process the offset field.
     */
    public interface ReadCallback {
        public long read(BytePointer data, long position, long offset, long byteCount, FileOffsetMode fileoffset_mode) throws IOException;
    }

    public interface AttribCallback {
        public long getAttributes() throws IOException;
    }

    /*! \struct arrimxf_cp_sizes_t
    \brief Structure containing the size of header data and video data.
    */

    public static class arrimxf_cp_sizes_t extends Struct<arrimxf_cp_sizes_t> {
        private arrimxf_cp_sizes_t(long peer) {
            super(peer);
        }

        @NativeOnly
        private static native long SIZEOF();

        /**
         * Read from native code once, when the class initialises.
         */
        public static final long SIZEOF = SIZEOF();

        /**
         * Size of the stored header buffer in bytes
         */
        public int /* int32_t */ video_hdr() {
            return video_hdr(peer);
        }

        private static native int video_hdr(long peer);

        /**
         * Size of the stored video buffer in bytes
         */
        public int /* int32_t */ video_size() {
            return video_size(peer);
        }

        private static native int video_size(long peer);
    }

    /*! \brief Pointer to an opaque data structure, which holds all necessary information about an ARRI Raw MXF file.
    */
    public static class arrimxf_file_t extends TypedPointer<arrimxf_file_t> {
        /**
         * Native pointer to the callback storage set up by arrimxf_open; it is kept only so
         * closeFile can hand it back.
         */
        private long pCallbacks;

        private arrimxf_file_t(long peer, long pCallbacks) {
            super(peer, arrimxf_file_t.class);
            this.pCallbacks = pCallbacks;
        }
    }

    public static class arrimxf_cpbuffer_t extends Struct<arrimxf_cpbuffer_t> {

        private arrimxf_cpbuffer_t(long peer) {
            super(peer);
        }

        @NativeOnly
        private static native long SIZEOF();

        /**
         * Read from native code once, when the class initialises.
         */
        public static final long SIZEOF = SIZEOF();


        /**
         * Pointer to a buffer containing the data for the headers.
         */
        public Pointer<?> /* void* */ header_buffer() {
            return new VoidPointer(header_buffer(peer));
        }

        private static native long header_buffer(long peer);

        /**
         * Pointer to a buffer containing the data for the video line.
         */
        public Pointer<?> /* void* */ video_buffer() {
            return new VoidPointer(video_buffer(peer));
        }

        private static native long video_buffer(long peer);

        /**
         * Number of bytes in the buffer given by video_buffer().
         */
        public int /* int32_t */ video_length() {
            return video_length(peer);
        }

        private static native int video_length(long peer);

    }

    /**
     * Passed to arrimxf_open and later handed back by native code to the call*Callback methods.
     */
    private static class Callbacks {
        private ReadCallback readCallback;
        private AttribCallback attribCallback;

        private Callbacks(ReadCallback readCallback, AttribCallback attribCallback) {
            this.readCallback = readCallback;
            this.attribCallback = attribCallback;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(ArriMXF.class);

    /**
     * Defaults to true, so every thread logs until it calls setLoggingEnabled(false) itself.
     */
    private static final ThreadLocal<Boolean> loggingEnabled = ThreadLocal.withInitial(() -> true);

    static {
        // Runs once at class load, before any native method or callback of this class can be used.
        initIDs();
    }

    private static native void initIDs();

    // Called from native code.
    private static long callReadCallback(long dataPtr, long buffer_size, long offset, long length, int /* arrimxf_fileoffset_t */ fileoffset_mode, Callbacks cb) {
        // Wraps the native buffer without copying it; the ReadCallback writes straight into native
        // memory.
        BytePointer data = new VoidPointer(dataPtr).asBytePointer();
        try {
            // buffer_size is passed in the callback's position slot. Mode 0 means start, and
            // anything else means end.
            return cb.readCallback.read(data, buffer_size, offset, length, fileoffset_mode == 0 ? FileOffsetMode.arrimxf_fileoffset_start : FileOffsetMode.arrimxf_fileoffset_end);
        } catch (IOException e) {
            // An IOException is not rethrown across the native boundary; -1 is returned to the
            // native reader instead.
            logger.error("ReadCallback failed", e);
            return -1L;
        }
    }

    // Called from native code.
    private static long callAttribCallback(Callbacks cb) {
        try {
            return cb.attribCallback.getAttributes();
        } catch (IOException e) {
            logger.error("AttribCallback failed", e);
            // An IOException is reported to native code as -1, as in callReadCallback.
            return -1L;
        }
    }

    // Called from native code with the message bytes and the ordinal of the log level.
    private static void logHandler(byte[] msg, int loglevel) {
        // The check is per thread, so a thread that disabled logging drops even error-level
        // messages.
        if (!loggingEnabled.get()) {
            return;
        }
        String message = null;
        // A null message array is logged as a null message rather than rejected.
        if (msg != null) {
            message = new String(msg, StandardCharsets.UTF_8);
        }
        LogLevel[] vals = LogLevel.values();
        // Out-of-range ordinals are logged as a warning instead of throwing inside a native
        // callback.
        if (loglevel < 0 || loglevel >= vals.length) {
            logger.warn("Unknown loglevel {} for message: {}", loglevel, message);
            return;
        }
        LogLevel ll = vals[loglevel];

        switch (ll) {
            case arrimxf_ll_error:
            // Critical is logged at error level, just like error.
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
            // Progress and debug both go to debug.
            case arrimxf_ll_debug:
                logger.debug(message);
                break;
            case arrimxf_ll_everything:
                logger.trace(message);
                break;
            default:
                logger.warn("Unknown loglevel {} for message: {}", ll, message);
        }

    }

    /** Enable or disable logging of log messages in the current thread. */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled.set(enabled);
    }

    /** Opens a file for access.
     *
     * @param readfunc Callback that will read a block of data from the file.
     * @param attrfunc Callback to get the file attributes.
     */
    public static arrimxf_file_t openFile(ReadCallback readfunc, AttribCallback attrfunc) {
        // This one-int slot receives the native status and is freed in finally, whatever happens.
        final IntPointer statusPtr = IntPointer.allocate();
        try {
            final arrimxf_file_t res = openFileWithStatus(readfunc, attrfunc, statusPtr);

            // Read the status before the finally block releases the slot.
            ArriRawException.check(statusPtr.getInt());

            return res;
        } finally {
            STDLib.release(statusPtr);
        }
    }

    /** Opens a file for access.
     *
     * @param readfunc Callback that will read a block of data from the file.
     * @param attrfunc Callback to get the file attributes.
     * @param status Status code from open - 0 indicates success
     */
    public static arrimxf_file_t openFileWithStatus(ReadCallback readfunc, AttribCallback attrfunc, IntPointer status) {
        // This one-pointer slot, zero-filled by calloc, receives the address of the native
        // callback storage.
        final PPointer callbacksPtr = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            final long res = arrimxf_open(new Callbacks(readfunc, attrfunc), status.getPeer(), callbacksPtr.getPeer());
            if (status.getInt() == 0) {
                // Only the pointer stored in the slot survives the call; the slot itself is
                // released in finally.
                return new arrimxf_file_t(res, callbacksPtr.getPointer().getPeer());
            } else {
                // On a non-zero status no handle is built, and the status stays in the caller's
                // pointer.
                return null;
            }
        } finally {
            STDLib.release(callbacksPtr);
        }
    }

    /**
     * Initialises a new decoder for a ARRI MXF file.
     */
    native private static long /* arrimxf_file_t* */ arrimxf_open(final Callbacks callbacks, final long status, final long callbacksPtr);

    /**
     * Returns the duration of the clip.
     *
     * @param arimxf_file_t The file handle
     */
    public static long getDuration(final arrimxf_file_t arimxf_file_t) {
        LongPointer longPtr = LongPointer.allocate();
        try {
            ArriRawException.check(arrimxf_get_duration(arimxf_file_t.getPeer(), longPtr.getPeer()));

            // The value is read before finally releases the slot.
            return longPtr.readValue();

        } finally {
            STDLib.release(longPtr);
        }
    }

    native private static int arrimxf_get_duration(final long arrimxf_file_ptr, final long outDuration);

    /**
     * Read Arri clip metadata
     *
     * @param arimxf_file_t file handle
     * @return the clip header
     */
    public static ArriFileHeaderV3 getClipHeader(final arrimxf_file_t arimxf_file_t) {
        Pointer out = STDLib.allocate(ArriFileHeaderV3.class);
        int res = arrimxf_get_clip_arri_4k_header(arimxf_file_t.getPeer(), out.getPeer());
        if (res != 0) {
            // The buffer is released before the status check, so it is not held when a failing
            // status is reported.
            STDLib.release(out);
            ArriRawException.check(res);
        }

        return new ArriFileHeaderV3(out.getPeer());
    }

    native private static int arrimxf_get_clip_arri_4k_header(final long arimxf_file_t_ptr, final long out);

    /**
     * Read Arri frame metadata
     *
     * @param arimxf_file_t file handle
     * @param frame Frame number
     * @param out ArriFileHeaderV3 struct to fill
     */
    public static void getFrameMetadata(final arrimxf_file_t arimxf_file_t, final long frame, final ArriFileHeaderV3 out) {
        int res = arrimxf_get_frame_arri_metadata(arimxf_file_t.getPeer(), frame, out.getPeer());

        ArriRawException.check(res);
    }

    native private static int arrimxf_get_frame_arri_metadata(final long arimxf_file_t_ptr, final long frame, final long out);


    /**
     * Retrieves the header data and the video data of a frame into the target buffer.
     *
     * @param arimxf_file_t file handle
     * @param frame Frame number
     * @param target buffer to fill
     */
    public static void getCpData(final arrimxf_file_t arimxf_file_t, final long frame, final arrimxf_cpbuffer_t target) {
        ArriRawException.check(arrimxf_get_cp_data(arimxf_file_t.getPeer(), frame, target.getPeer()));
    }

    native private static int arrimxf_get_cp_data(final long arimxf_file_t_ptr, final long frame, final long cpbuffer);


    public static ByteBuffer createFrameBuffer(final arrimxf_file_t handle, final ArriFileHeaderV3 hdr, final long frame) {
        PPointer out = STDLib.calloc(1, Library.pointerSize).asPPointer();
        ByteBuffer byteBuffer = null;
        try {

            // On success the native call stores the frame buffer's address in out and returns its
            // size in bytes.
            long sz = arrimxf_create_ari_frame(handle.getPeer(), hdr.getPeer(), frame, out.getPeer());

            // A negative size is reported as error code -1, whatever the native cause was.
            if (sz < 0) {
                throw new ArriRawException(-1);
            }
            // The ByteBuffer views native memory; only the pointer slot is released below, not the
            // frame data.
            byteBuffer = out.getPointer().asBytePointer().asByteBuffer(sz);
            return byteBuffer;
        } finally {
            STDLib.release(out);
        }
    }

    native private static long arrimxf_create_ari_frame(final long arrimxf_file_t_ptr, final long hdr_ptr, final long frame, final long out_buf);


    /**
     * Frees any resources held by the decoder.
     *
     * @param handle The file to close.
     */
    public static void closeFile(final arrimxf_file_t handle) {
        // The callback pointer saved at open time is passed back along with the handle.
        arrimxf_close(handle.getPeer(), handle.pCallbacks);
    }

    native private static void arrimxf_close(final long ptr, final long callbackPtr);

    
}
