/*
 * Binds native decoding of encoded files into vendor files. createDecodeContext opens a context on
 * an in-memory encoded file, getOutputVendorFileSize and executeDecode work on that context, and
 * destroyDecodeContext releases it. getVersionString formats the native version number.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public abstract class CodexHDE extends ArriRawLibrary {

  public static native int codex_hde_get_version();

  public static String getVersionString() {
    int version = codex_hde_get_version();
    // Three bytes from the packed value; e.g. 0x010203 yields "1.2.3", and higher bits are
    // ignored.
    return ((version >> 16) & 255) + "." + ((version >> 8) & 255) + "." + (version & 255);
  }

  public static CodexHDE$codex_hde_file_decode_context createDecodeContext(BytePointer pMem,
      long memSize, int modeToOpen, boolean allowMemoryBuffer) {

    // One pointer-sized native cell that receives the new context's address; it is freed in the
    // finally block after pCtx.get() reads the address.
    Pointer<CodexHDE$codex_hde_file_decode_context> pCtx =
        STDLib.allocate(1L, Library.pointerType).asPointer(CodexHDE$codex_hde_file_decode_context.class);
    try {
      CodexHdeException.checkResult(
          codex_hde_file_decode_ctx_new_from_encoded_file(pCtx.getPeer(), pMem.getPeer(), memSize,
              modeToOpen, allowMemoryBuffer));
      // The caller owns this context and must pass it to destroyDecodeContext.
      return pCtx.get();
    } finally {
      STDLib.free(pCtx);
    }
  }

  private native static int codex_hde_file_decode_ctx_new_from_encoded_file(long pCtx, long pMem,
      long memSize, int modeToOpen, boolean allowMemoryBuffer);

  public static long getOutputVendorFileSize(CodexHDE$codex_hde_file_decode_context ctx) {
    return codex_hde_file_decode_sizeof_output_vendor_file(ctx.getPeer());
  }

  private native static long codex_hde_file_decode_sizeof_output_vendor_file(long ctx);

  public static void executeDecode(CodexHDE$codex_hde_file_decode_context ctx, BytePointer pBuffer,
      long bufferSize, int outVendorFileType) {
    CodexHdeException.checkResult(
        codex_hde_file_decode_execute_vendor_file(ctx.getPeer(), pBuffer.getPeer(), bufferSize,
            outVendorFileType));
  }

  private native static int codex_hde_file_decode_execute_vendor_file(long ctx, long pBuffer,
      long bufferSize, int outVendorFileType);

  public static void destroyDecodeContext(CodexHDE$codex_hde_file_decode_context ctx) {
    // The native int result is discarded, so a failed destroy goes unnoticed.
    codex_hde_file_decode_destroy(ctx.getPeer());
  }

  private native static int codex_hde_file_decode_destroy(long ctx);

}
