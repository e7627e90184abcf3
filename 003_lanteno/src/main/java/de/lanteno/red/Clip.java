/*
 * Wraps a native clip handle and exposes its video, audio, timecode, metadata and marker queries,
 * each forwarding peer to a static native method. The native clip is freed only when a Java-side
 * reference count reaches zero; the constructors set it to one, and retain and release change it.
 * Strings go to native code as UTF-8 byte arrays and come back the same way, with null kept as
 * null. Opening from a path also looks for a matching .RMD sidecar file beside the clip, and its
 * modification time is cached for one second.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.file.FileHelper;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class Clip {

    final long peer;

    /**
     * Number of outstanding owners. The constructors start it at one, and release deletes the
     * native clip when it drops to zero.
     */
    private final AtomicLong refCount = new AtomicLong();

    Clip(long peer) {
        this.peer = peer;
        refCount.incrementAndGet();
    }

    /**
     * Null when the clip name has fewer than three underscore-separated parts, or when the derived
     * .RMD file did not exist at the time the clip was opened.
     */
    private File sidecarFile;

    /**
     * Volatile so a timestamp cached by one thread is seen by others. A sidecarLastModified of
     * zero means no usable value is cached.
     */
    private volatile long sidecarCheckTime;
    private volatile long sidecarLastModified;

    Clip(String path) {
        byte[] path2 = path.getBytes(StandardCharsets.UTF_8);
        peer = newClip(path2);
        refCount.incrementAndGet();

        File clipFile = new File(path);
        String name = FileHelper.removeExtension(clipFile.getName());
        String[] spittedName = name.split("_");

        // the .RMD sidecar is named after the first three parts of the clip name
        if(spittedName.length >= 3) {
            // For example, a base name of A001_C002_0101AB_001 splits into four parts, and the
            // sidecar looked up is A001_C002_0101AB.RMD in the clip's directory. Parts after the
            // third are ignored, and a name like A001_C002 gets no sidecar.
            String sidecarName = spittedName[0] + "_" + spittedName[1] + "_" + spittedName[2] + ".RMD";

            sidecarFile = new File(clipFile.getParentFile(), sidecarName);
            if(!sidecarFile.exists()) {
                sidecarFile = null;
            }
        }
    }

    /**
     * Passes the load status to LoadStatusException.checkStatus before the clip is returned, so
     * callers receive a clip whose status has been checked.
     */
    public static Clip open(String path) {
        Clip ans = new Clip(path);
        final LoadStatus loadStatus = ans.getLoadStatus();
        LoadStatusException.checkStatus(loadStatus);
        return ans;
    }

    native private static long newClip(final byte[] path);

    /**
     * Drops one reference rather than deleting outright, so a clip retained elsewhere stays alive.
     * It returns null so the caller can clear its variable in the same statement.
     */
    public static Clip close(final Clip self) {
        if(self != null && self.peer != 0l) self.release();
        return null;
    }

    // the sidecar's modification time is re-read at most once per second
    public long getSidecarTimestamp() {
        if(sidecarFile == null) return 0l;

        final long now = System.currentTimeMillis();

        // A cached zero, which File.lastModified returns for a missing file, forces a re-read on
        // every call. For example, after a read at 5,000 ms, a call at 5,900 ms returns the cached
        // value and a call at 6,001 ms reads the file again.
        if(sidecarLastModified != 0l && now - sidecarCheckTime <= 1_000) {
            return sidecarLastModified;
        }

        sidecarCheckTime = now;
        sidecarLastModified = sidecarFile.lastModified();
        return sidecarLastModified;
    }

    /**
     * Returns this so a caller can take a reference inline. Each retain needs a matching release.
     */
    public Clip retain() {
        refCount.incrementAndGet();
        return this;
    }

    /**
     * Deletes the native clip only when the count reaches exactly zero. Later calls take the count
     * below zero and do nothing.
     */
    public void release() {
        if(refCount.decrementAndGet() == 0 && peer != 0l) {
            deleteClip(peer);
        }
    }

    native private static void deleteClip(final long clip);

    public LoadStatus getLoadStatus() {
        int return0 = Status(peer);
        return de.lanteno.red.LoadStatus.fromValue(return0);
    }

    native private static int Status(final long peer);

    public long getVideoTrackCount() {
        return VideoTrackCount(peer);
    }

    native private static long VideoTrackCount(final long peer);

    public long getAudioChannelCount() {
        return AudioChannelCount(peer);
    }

    native private static long AudioChannelCount(final long peer);

    public static class AudioBlockInfo {
        public final long blockCount;
        public final long maxSize;

        private AudioBlockInfo(long blockCount, long maxSize) {
            this.blockCount = blockCount;
            this.maxSize = maxSize;
        }

        @Override
        public String toString() {
            return String.format("[noAudioBlocks: %d, maximumSize: %d]", blockCount, maxSize);
        }
    }

    public AudioBlockInfo getAudioBlockInfo() {
        // One native long is allocated for the native call to write the maximum block size into,
        // and it is freed in the finally block even if the call throws. The block count comes back
        // as the return value.
        LongPointer max = LongPointer.allocate();

        final long blockCount;
        try {
            blockCount = AudioBlockCountAndSize(peer, max.getPeer());
            return new AudioBlockInfo(blockCount, max.getBoxedValue());
        } finally {
            STDLib.release(max);
        }
    }

    native private static long AudioBlockCountAndSize(final long peer, final long maxSize);

    public long getAudioSampleCount() {
        return AudioSampleCount(peer);
    }

    native private static long AudioSampleCount(final long peer);

    public long getWidth() {
        return Width(peer);
    }

    native private static long Width(final long peer);

    public long getHeight() {
        return Height(peer);
    }

    native private static long Height(final long peer);

    public float getVideoAudioFramerate() {
        return VideoAudioFramerate(peer);
    }

    native private static float VideoAudioFramerate(final long peer);

    public float getTimecodeFramerate() {
        return TimecodeFramerate(peer);
    }

    native private static float TimecodeFramerate(final long peer);

    public long getVideoFrameCount() {
        return VideoFrameCount(peer);
    }

    native private static long VideoFrameCount(final long peer);

    /**
     * Returns null when native code returns no bytes for the frame; otherwise the bytes are
     * decoded as UTF-8.
     */
    public String getAbsoluteTimecode(long clipVFrame) {
        byte[] return0 = AbsoluteTimecode(peer, clipVFrame);
        return return0 != null ? new String(return0, StandardCharsets.UTF_8) : null;
    }

    native private static byte[] AbsoluteTimecode(final long peer, final long clipVFrame);

    public String getEdgeTimecode(long clipVFrame) {
        byte[] return0 = EdgeTimecode(peer, clipVFrame);
        return return0 != null ? new String(return0, StandardCharsets.UTF_8) : null;
    }

    native private static byte[] EdgeTimecode(final long peer, final long clipVFrame);

    public long getMetadataCount() {
        return MetadataCount(peer);
    }

    native private static long MetadataCount(final long peer);

    public boolean hasMetadata(String name) {

        // Lookups by name send the name as UTF-8 bytes and pass a null name through as a null
        // array. The overloads taking a long look the item up by index instead.
        byte[] name2 = name != null ? name.getBytes(StandardCharsets.UTF_8) : null;

        return MetadataExists(peer, name2);
    }

    native private static boolean MetadataExists(final long peer, final byte[] name);

    public String getMetadataItemKey(long index) {
        byte[] return0 = MetadataItemKey(peer, index);
        String result = return0 != null ? new String(return0, StandardCharsets.UTF_8) : null;
        return result;
    }

    native private static byte[] MetadataItemKey(final long peer, final long index);

    public int getMetadataItemAsInt(String name) {

        byte[] name2 = name != null ? name.getBytes(StandardCharsets.UTF_8) : null;

        return MetadataItemAsInt(peer, name2);
    }

    native private static int MetadataItemAsInt(final long peer, final byte[] name);

    public int getMetadataItemAsInt(long index) {
        return MetadataItemAsInt(peer, index);
    }

    native private static int MetadataItemAsInt(final long peer, final long index);

    public String getMetadataItemAsString(String name) {

        byte[] name2 = name != null ? name.getBytes(StandardCharsets.UTF_8) : null;

        byte[] return0 = MetadataItemAsString(peer, name2);
        String result = return0 != null ? new String(return0, StandardCharsets.UTF_8) : null;
        return result;
    }

    native private static byte[] MetadataItemAsString(final long peer, final byte[] name);

    public String getMetadataItemAsString(long index) {
        byte[] return0 = MetadataItemAsString(peer, index);
        String result = return0 != null ? new String(return0, StandardCharsets.UTF_8) : null;
        return result;
    }

    native private static byte[] MetadataItemAsString(final long peer, final long index);

    public float getMetadataItemAsFloat(String name) {

        byte[] name2 = name != null ? name.getBytes(StandardCharsets.UTF_8) : null;

        return MetadataItemAsFloat(peer, name2);
    }

    native private static float MetadataItemAsFloat(final long peer, final byte[] name);

    public float getMetadataItemAsFloat(long index) {
        return MetadataItemAsFloat(peer, index);
    }

    native private static float MetadataItemAsFloat(final long peer, final long index);

    public MetadataType getMetadataItemType(String name) {

        byte[] name2 = name != null ? name.getBytes(StandardCharsets.UTF_8) : null;

        int return0 = MetadataItemType(peer, name2);
        final de.lanteno.red.MetadataType result = de.lanteno.red.MetadataType.fromValue(return0);
        return result;
    }

    native private static int MetadataItemType(final long peer, final byte[] name);

    public MetadataType getMetadataItemType(long index) {
        int return0 = MetadataItemType(peer, index);
        final de.lanteno.red.MetadataType result = de.lanteno.red.MetadataType.fromValue(return0);
        return result;
    }

    native private static int MetadataItemType(final long peer, final long index);

    public long getMarkerCount() {
        return MarkerCount(peer);
    }

    native private static long MarkerCount(final long peer);

    public Marker getMarker(long index) {
        long return0 = GetMarker(peer, index);
        // A zero handle from native code becomes null; otherwise a new Marker wraps the handle.
        final de.lanteno.red.Marker result = return0 != 0l ? new Marker(return0) : null;
        return result;
    }

    native public static long GetMarker(final long peer, final long index);

    /**
     * Fills the caller's settings object with the clip's default values through the native getter.
     * Preconditions.checkArgument throws IllegalArgumentException for a null object or one without
     * a native handle.
     */
    public void setDefaultImageProcessingSettings(ImageProcessingSettings retval) {
        Preconditions.checkArgument(retval != null && retval.getPeer() != 0l);
        GetDefaultImageProcessingSettings(peer, retval.getPeer());
    }

    native private static void GetDefaultImageProcessingSettings(final long peer, final long retval);

    public DecodeStatus decodeVideoFrame(long clipVFrame, VideoDecodeJob pDecodeJob) {

        // The job must be non-null and have a native handle, otherwise IllegalArgumentException is
        // thrown before any decoding.
        Preconditions.checkArgument(pDecodeJob != null && pDecodeJob.getPeer() != 0l);

        int return0 = DecodeVideoFrame(peer, clipVFrame, pDecodeJob.getPeer());

        final DecodeStatus result = DecodeStatus.fromValue(return0);
        return result;
    }

    native private static int DecodeVideoFrame(final long peer, final long clipVFrame, final long pDecodeJob);

    public long decodeAudio(long samplePosition, long noSamplesToDecode, BytePointer audioBuffer, long cbAudioBufferSize) {

        // This one-element native long is both input and output. It starts as the number of
        // samples requested, native code overwrites it with the number actually decoded, and that
        // number is what the method returns.
        LongPointer noSamplesDecoded = LongPointer.allocateValues(new long[]{noSamplesToDecode});

        try {
            int return0 = DecodeAudio(peer, samplePosition, noSamplesDecoded.getPeer(), audioBuffer.getPeer(), cbAudioBufferSize);
            final DecodeStatus decodeStatus = DecodeStatus.fromValue(return0);
            // The status goes through DecodeStatusException.checkStatus before the count is read.
            // The native long is released in finally either way.
            DecodeStatusException.checkStatus(decodeStatus);

            long result = noSamplesDecoded.getBoxedValue();
            return result;
        } finally {
            STDLib.release(noSamplesDecoded);
        }
    }

    native private static int DecodeAudio(final long peer, final long samplePosition, final long noSamplesDecoded, final long audioBuffer, final long cbAudioBufferSize);
}
