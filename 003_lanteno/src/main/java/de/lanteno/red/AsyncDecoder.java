/*
 * Wraps a native asynchronous decoder handle held in peer. create allocates the handle and Open
 * starts it with a thread count and a transcode flag. DecodeForGpuSDK submits an
 * AsyncDecompressJob and maps the native int result to a DecodeStatus. The static close and
 * destroy pass the handle to the native Close and delete calls. Each instance method forwards peer
 * to a static native method.
 */
package de.lanteno.red;

public class AsyncDecoder {

    final long peer;

    AsyncDecoder(long peer) {
        this.peer = peer;
    }

    public static     AsyncDecoder     create() {
        final long peer = newAsyncDecoder0();
        return new AsyncDecoder(peer);
    }

    native private static long newAsyncDecoder0();

    public void Open(int numThreads, boolean transcode) {
        Open(peer, numThreads, transcode);
    }

    native private static void Open(final long peer, final int numThreads, final boolean transcode);

    public DecodeStatus DecodeForGpuSDK(AsyncDecompressJob job) {
        int return0 = DecodeForGpuSdk(peer, job.getPeer());
        return de.lanteno.red.DecodeStatus.fromValue(return0);
    }

    native private static int DecodeForGpuSdk(final long peer, final long job);

    public static void close(final AsyncDecoder self) {
        if(self != null && self.peer != 0l)
            Close(self.peer);
    }

    native private static void Close(final long self);

    /**
     * Returns null so a caller can clear its reference in one statement, as in decoder =
     * AsyncDecoder.destroy(decoder). A null decoder or a zero handle is skipped.
     */
    public static AsyncDecoder destroy(final AsyncDecoder self) {
        if(self != null && self.peer != 0l)
            deleteDecoder(self.peer);
        return null;
    }

    native private static void deleteDecoder(final long decoder);

    public int threadsAvailable() {
        return ThreadsAvailable(peer);
    }

    native public static int ThreadsAvailable(final long decoder);

    public static long getSizeBufferNeeded(AsyncDecompressJob job) {
        return GetSizeBufferNeeded(job.getPeer());
    }

    native public static long GetSizeBufferNeeded(final long job);
}
