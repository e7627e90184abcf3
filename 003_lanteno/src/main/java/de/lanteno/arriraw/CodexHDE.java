package de.lanteno.arriraw;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

/**
 * Simplifies VendorFile decoding using the CodexHDE API.
 *
 */
public abstract class CodexHDE extends ArriRawLibrary {

    /**
     * Typed wrapper around the native address of a file decode context. Its constructor is
     * package-private, so instances come from createFileDecodeContext.
     */
    public static class codex_hde_file_decode_context extends TypedPointer<codex_hde_file_decode_context> {
        codex_hde_file_decode_context(long peer) {
            super(peer, codex_hde_file_decode_context.class);
        }
    }

    /**
     * Gets the version of the CodexHDE decoder library that is linked to the current application.
     *
     * @return Returns the version as 32-bit unsigned integer in the format 0x00MMmmpp where MM=major, mm=minor, pp=patch.
     */
    public static native int codex_hde_get_version();

    /**
     * The version of the CodexHDE decoder library that is linked to the current application.
     *
     */
    public static String getVersion() {
        // Decodes the 0x00MMmmpp layout. For example, 0x00020105 becomes "2.1.5". The top byte is
        // masked away.
        int version = CodexHDE.codex_hde_get_version();
        return ((version >> 16) & 0xFF) +
            "." + ((version >> 8) & 0xFF) +
            "." + ((version & 0xFF));
    }

    /**
     * codex_hde_file_decode_ctx_new_from_encoded_file constructs a File Decode Context that is reusable for decoding many
     * buffers of the same encoded file data.
     *
     * This is useful if your application repeatedly decodes from the same source file / data, because the context caches
     * encoder settings for fast re-execution of codex_hde_file_decode_execute_vendor_file.
     *
     * @param encodedDataPtr file data pointer. (must not be null)
     * @param encodedDataSize file data size in bytes (=raw size).
     * @param format A value from the codex_hde_vendor_file_format enum.
     * @param preAllocated Set to true if you pass in malloc'd buffers (that you don't need to keep around).
     * This option is only used internally as an optimization for copying user-memory into allocated CPU/GPU memory. This flag
     * has no effect on your own memory allocations, in other words we will never free() anything that was passed to us.
     * @return the created file decode context.
     */
    public static codex_hde_file_decode_context createFileDecodeContext(BytePointer encodedDataPtr, long encodedDataSize, int format, boolean preAllocated) {
        // Allocates one zeroed pointer-sized slot, into which the native call writes the new
        // context address.
        Pointer<codex_hde_file_decode_context> contextPtr = STDLib.calloc(1, Library.pointerSize).asPointer(codex_hde_file_decode_context.class);
        try {
            int error = codex_hde_file_decode_ctx_new_from_encoded_file(contextPtr.getPeer(), encodedDataPtr.getPeer(), encodedDataSize, format, preAllocated);
            // A nonzero code throws before the slot is read. The finally block still frees the
            // slot.
            CodexHdeException.check(error);
            // This reads the context address out of the slot. Only the slot is released
            // afterwards, not the context, so the caller must pass the result to
            // destroyFileDecodeContext.
            return contextPtr.get();
        } finally {
            STDLib.release(contextPtr);
        }
    }
    private static native int codex_hde_file_decode_ctx_new_from_encoded_file(
        long /* out codex_hde_file_decode_ctx */ ctx_out,
        long /* const void* */ encoded_data_ptr_,
        long /* size_t */ encoded_data_num_bytes_,
        int /* codex_hde_vendor_file_format */ vendor_file_format_,
        boolean /* bool */ encoded_data_needs_allocated_);

    /**
     * Returns size of vendor file buffer that must be allocated for a succesful run of
     * codex_hde_file_decode_execute_vendor_file().
     *
     * @param handle the file decode context handle.
     * @return size of vendor file buffer that must be allocated for codex_hde_file_decode_execute_vendor_file().
     */
    public static long getOutputSize(CodexHDE.codex_hde_file_decode_context handle) {
        // Use this as the minimum size of the buffer given to executeFileDecode.
        return codex_hde_file_decode_sizeof_output_vendor_file(handle.getPeer());
    }
    private static native long codex_hde_file_decode_sizeof_output_vendor_file(
        long /* codex_hde_file_decode_ctx_ptr */ handle);

    /**
     * Executes a decode job. This can be re-run many times for the same encoded file.
     *
     * Your vendor_file_data must be pre-allocated, with enough bytes to call:
     * codex_hde_file_decode_sizeof_output_vendor_file()
     *
     * @throws CodexHdeException if the decoder reports an error.
     */
    public static void executeFileDecode(CodexHDE.codex_hde_file_decode_context handle, BytePointer vendorFileData, long maxBytes, int options) {
        // maxBytes is forwarded as the buffer size and should be at least getOutputSize(handle).
        int error = codex_hde_file_decode_execute_vendor_file(
            handle.getPeer(),
            vendorFileData.getPeer(),
            maxBytes,
            options);
        // Any nonzero return code becomes a CodexHdeException.
        CodexHdeException.check(error);
    }
    private static native int codex_hde_file_decode_execute_vendor_file(
        long /* codex_hde_file_decode_ctx_ptr */ handle,
        long /* void* */ vendor_file_data_,
        long /* size_t */ vendor_file_data_num_bytes_,
        int /* codex_hde_file_decode_options_bitmask */ options_bitmask_);

    /**
     * Destroys a file decode context.
     *
     * Always call codex_hde_file_decode_destroy when you're finished with decoding to avoid a memory leak.
     */
    public static void destroyFileDecodeContext(CodexHDE.codex_hde_file_decode_context handle) {
        // The native return code is discarded here, so destroy never throws.
        codex_hde_file_decode_destroy(handle.getPeer());
    }
    private static native int codex_hde_file_decode_destroy(
        long /* codex_hde_file_decode_ctx_ptr */ handle);

}
