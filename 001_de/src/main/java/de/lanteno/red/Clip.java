/*
 * Wraps a native clip handle opened from a file path and exposes its video, audio, timecode,
 * metadata and marker queries as thin calls into static native methods. Each public method passes
 * the stored handle to a matching native function and converts the result to a Java type. UTF-8
 * byte arrays become Strings, int codes become enums through fromValue, and native out-parameters
 * are read through temporary LongPointers that are freed in finally blocks. A reference count
 * starting at one decides when deleteClip frees the native side, so each retain should be paired
 * with one release. A sidecar .RMD file found beside the clip at construction supplies a cached
 * modification time.
 */
package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public class Clip {

    /**
     * Native clip address; safeRelease and release skip freeing when it is zero.
     */
    final long handle;

    /**
     * Starts at one in either constructor, and retain and release move it. Only the decrement that
     * reaches exactly zero frees the native clip.
     */
    private AtomicLong refCount = new AtomicLong();
    /**
     * Sidecar metadata file in the clip's directory. It stays null when the name has fewer than
     * three underscore-separated parts or the file does not exist, and getModifiedTime then
     * returns 0.
     */
    private File metadataFile;
    /**
     * Volatile, as is cachedModifiedTime, so a refresh made on one thread is seen by other threads
     * reading without a lock.
     */
    private volatile long lastCheckTime;
    private volatile long cachedModifiedTime;

    /**
     * Wraps an existing native handle without a path, so metadataFile stays null and
     * getModifiedTime returns 0 for such clips.
     */
    Clip(long handle) {
        this.handle = handle;
        refCount.incrementAndGet();
    }

    Clip(String path) {
        // The path reaches native code as UTF-8 bytes.
        this.handle = newClip(path.getBytes(StandardCharsets.UTF_8));
        refCount.incrementAndGet();
        final File file = new File(path);
        final String fileName = FileUtils.removeExtension(file.getName());
        // Example: a file name A_B_C_D left after removeExtension splits into four parts, so the
        // lookup is A_B_C.RMD in the same directory. A_B gives only two parts, and no sidecar is
        // looked for.
        final String[] split = fileName.split("_");
        if(split.length >= 3) {
            metadataFile = new File(file.getParentFile(), split[0] + "_" + split[1] + "_" + split[2] + ".RMD");
            if(!metadataFile.exists()) {
                metadataFile = null;
            }
        }
    }

    public static Clip open(String path) {
        return new Clip(path);
    }

    private native static long newClip(byte[] utf8path);

    /**
     * Releases one reference when the clip and its handle are non-null, and always returns null. A
     * caller can therefore clear its field with clip = Clip.safeRelease(clip).
     */
    public static Clip safeRelease(Clip clip) {
        if(clip != null && clip.handle != 0) {
            clip.release();
        }
        return null;
    }

    /**
     * will call {@link File#lastModified()} at most once per second!
     */
    public long getModifiedTime() {
        if(metadataFile == null) {
            return 0;
        }
        final long now = System.currentTimeMillis();
        // Refreshes when nothing is cached yet or the last check is over 1000 ms old. Example: a
        // check at t=5000 serves the cached value until t=6000 and refreshes on the first call
        // after that. If lastModified yields 0, the cache stays 0 and every call checks again.
        if(cachedModifiedTime == 0 || (now - lastCheckTime) > 1000) {
            lastCheckTime = now;
            cachedModifiedTime = metadataFile.lastModified();
        }
        return cachedModifiedTime;
    }

    /**
     * Adds a reference and returns this, so the call can be chained when handing the clip to
     * another holder.
     */
    public Clip retain() {
        refCount.incrementAndGet();
        return this;
    }

    public void release() {
        // Freeing happens only on the transition to zero. Further releases push the count below
        // zero and never call deleteClip again.
        if(refCount.decrementAndGet() == 0 && handle != 0) {
            deleteClip(handle);
        }
    }

    private native static void deleteClip(long handle);

    public LoadStatus getStatus() {
        return LoadStatus.fromValue(Status(handle));
    }

    private native static int Status(long handle);

    public long videoTrackCount() {
        return VideoTrackCount(handle);
    }

    private native static long VideoTrackCount(long handle);

    public long audioChannelCount() {
        return AudioChannelCount(handle);
    }

    private native static long AudioChannelCount(long handle);

    public AudioBlockInfo audioBlockInfo() {
        // Native code writes the block size through this pointer and returns the block count. The
        // pointer is freed in finally, even when the native call or the AudioBlockInfo
        // construction throws.
        final LongPointer ptr = LongPointer.allocate();
        try {
            final long audioBlockCount = AudioBlockCountAndSize(handle, ptr.getPeer());
            return new AudioBlockInfo(audioBlockCount, ptr.getBoxedValue());
        } finally {
            STDLib.free(ptr);
        }
    }

    private native static long AudioBlockCountAndSize(long handle, long peer);

    public long audioSampleCount() {
        return AudioSampleCount(handle);
    }

    private native static long AudioSampleCount(long handle);

    public long width() {
        return Width(handle);
    }

    private native static long Width(long handle);

    public long height() {
        return Height(handle);
    }

    private native static long Height(long handle);

    public float videoAudioFramerate() {
        return VideoAudioFramerate(handle);
    }

    private native static float VideoAudioFramerate(long handle);

    public float timecodeFramerate() {
        return TimecodeFramerate(handle);
    }

    private native static float TimecodeFramerate(long handle);

    public long videoFrameCount() {
        return VideoFrameCount(handle);
    }

    private native static long VideoFrameCount(long handle);

    public String absoluteTimecode(long offsetFrames) {
        final byte[] result = AbsoluteTimecode(handle, offsetFrames);
        // A null array from native code gives a null String; otherwise the bytes are decoded as
        // UTF-8. The other string getters use the same conversion.
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] AbsoluteTimecode(long handle, long offsetFrames);

    public String edgeTimecode(long offsetFrames) {
        final byte[] result = EdgeTimecode(handle, offsetFrames);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] EdgeTimecode(long handle, long offsetFrames);

    public long metadataCount() {
        return MetadataCount(handle);
    }

    private native static long MetadataCount(long handle);

    public boolean metadataExists(String key) {
        // A null key is passed on as a null byte array rather than failing here.
        return MetadataExists(handle, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private native static boolean MetadataExists(long handle, byte[] key);

    public String metadataItemKey(long index) {
        final byte[] result = MetadataItemKey(handle, index);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] MetadataItemKey(long handle, long index);

    public int metadataItemAsInt(String key) {
        return MetadataItemAsInt(handle, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private native static int MetadataItemAsInt(long handle, byte[] key);

    /**
     * The long argument selects the index-based MetadataItemAsInt overload instead of the
     * key-bytes one. The string, float and type getters pair up the same way.
     */
    public int metadataItemIntAt(long index) {
        return MetadataItemAsInt(handle, index);
    }

    private native static int MetadataItemAsInt(long handle, long index);

    public String metadataItemAsString(String key) {
        final byte[] result = MetadataItemAsString(handle, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] MetadataItemAsString(long handle, byte[] key);

    public String metadataItemStringAt(long index) {
        final byte[] result = MetadataItemAsString(handle, index);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] MetadataItemAsString(long handle, long index);

    public float metadataItemAsFloat(String key) {
        return MetadataItemAsFloat(handle, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private native static float MetadataItemAsFloat(long handle, byte[] key);

    public float metadataItemFloatAt(long index) {
        return MetadataItemAsFloat(handle, index);
    }

    private native static float MetadataItemAsFloat(long handle, long index);

    public MetadataType metadataItemType(String key) {
        return MetadataType.fromValue(MetadataItemType(handle, key != null ? key.getBytes(StandardCharsets.UTF_8) : null));
    }

    private native static int MetadataItemType(long handle, byte[] key);

    public MetadataType metadataItemTypeAt(long index) {
        return MetadataType.fromValue(MetadataItemType(handle, index));
    }

    private native static int MetadataItemType(long handle, long index);

    public long markerCount() {
        return MarkerCount(handle);
    }

    private native static long MarkerCount(long handle);

    public Marker getMarker(long index) {
        final long peer = GetMarker(handle, index);
        // A zero native address means no marker and yields null; otherwise a Marker wraps the
        // address directly.
        return peer == 0 ? null : new Marker(peer);
    }

    public native static long GetMarker(long handle, long index);

    public void fillDefaultImageProcessingSettings(ImageProcessingSettings out) {
        // Guava's checkArgument throws IllegalArgumentException for a null settings object or one
        // with a zero peer. Native code then writes the clip's defaults into that memory.
        Preconditions.checkArgument(out != null && out.getPeer() != 0);
        GetDefaultImageProcessingSettings(handle, out.getPeer());
    }

    private native static void GetDefaultImageProcessingSettings(long handle, long outPeer);

    public DecodeStatus decodeVideoFrame(long videoTrackNo, VideoDecodeJob info) {
        // Same argument rule as above; the native int is mapped to DecodeStatus and returned, not
        // thrown.
        Preconditions.checkArgument(info != null && info.getPeer() != 0);
        return DecodeStatus.fromValue(DecodeVideoFrame(handle, videoTrackNo, info.getPeer()));
    }

    private native static int DecodeVideoFrame(long handle, long videoTrackNo, long infoPeer);

    public long decodeAudio(long channelMask, long bufferPerChannelSize, BytePointer buffer, long enableDecodeCallback) {
        // The per-channel size goes in through a native long and is read back after decoding, so
        // the return value is what native code leaves there. A failing status goes to
        // DecodeStatusException.checkStatus before that read, and the pointer is freed in finally.
        final LongPointer ptr = LongPointer.allocateValues(bufferPerChannelSize);
        try {
            DecodeStatusException.checkStatus(DecodeStatus.fromValue(DecodeAudio(handle, channelMask, ptr.getPeer(), buffer.getPeer(), enableDecodeCallback)));
            return ptr.getBoxedValue();
        } finally {
            STDLib.free(ptr);
        }
    }

    private native static int DecodeAudio(long handle, long channelMask, long bufferPerChannelSize, long bufferPerChannel, long flags);
}
