package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.io.file.FileVolumeHelper;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.STDLib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reference-counted handle to a native clip. The constructor holds one reference and retain adds
 * one; the native clip is deleted when unref brings the count to zero.
 */
public class Clip {

    final long peer;
    /**
     * Starts at 0; both constructors raise it to 1.
     */
    private final AtomicLong refCount= new AtomicLong();
    private File rmdFile;
    /**
     * Cache for getLastModified. The fields are volatile so other threads see written values
     * without locking.
     */
    private volatile long lastCheckMillis;
    private volatile long cachedLastModified;

    Clip(long peer) {
        this.peer = peer;
        refCount.incrementAndGet();
    }

    Clip(String file) {
        // The path reaches native code as UTF-8 bytes.
        this.peer= newClip(file.getBytes(StandardCharsets.UTF_8));
        refCount.incrementAndGet();
        File redFile= new File(file);
        // The sidecar .RMD name comes from the first three underscore-separated parts of the base
        // name. For example, base name A_B_C_001 gives A_B_C.RMD in the same folder.
        String[] split= FileVolumeHelper.getBaseName(redFile.getName()).split("_");
        // With fewer than three parts, or no such file, rmdFile stays null.
        if (split.length >= 3) {
            rmdFile= new File(redFile.getParentFile(), split[0]+ "_"+ split[1]+ "_"+ split[2]+ ".RMD");
            if (!rmdFile.exists()) {
                rmdFile= null;
            }
        }
    }

    public static Clip open(String file) {
        // The constructor does not validate the clip; open throws through LoadException if the
        // status is not acceptable.
        Clip clip = new Clip(file);
        LoadException.checkStatus(clip.status());
        return clip;
    }

    private static native long newClip(byte[] file);

    /**
     * Always returns null, so callers can write clip = Clip.release(clip).
     */
    public static Clip release(Clip clip) {
        if (clip != null && clip.peer != 0) {
            clip.unref();
        }
        return null;
    }

    public long getLastModified() {
        // 0 means no .RMD sidecar was found.
        if (rmdFile == null) return 0;
        long now= System.currentTimeMillis();
        // Re-reads the file time at most about once a second. Calls at 0 ms and 800 ms share one
        // read, and a call at 1500 ms reads again. A stored 0, as for a vanished file, forces a
        // re-read on every call.
        if (cachedLastModified == 0 || now - lastCheckMillis > 1000) {
            lastCheckMillis = now;
            cachedLastModified= rmdFile.lastModified();
        }
        return cachedLastModified;
    }

    /**
     * Each retain needs a matching unref, or the native clip is never deleted.
     */
    public Clip retain() {
        refCount.incrementAndGet();
        return this;
    }

    public void unref() {
        // Only the transition to exactly zero deletes the native clip.
        if (refCount.decrementAndGet() == 0) {
            if (peer != 0) {
                deleteClip(peer);
            }
        }
    }

    private static native void deleteClip(long clip);

    /**
	 * Whether the clip was loaded successfully and is valid, or why it could not be 
	 * loaded
	 * 
	 * @return the loading status
	 */
    public LoadStatus status() {
        return LoadStatus.fromValue(Status(peer));
    }

    private static native int Status(long clip);

    /** @return the number of video tracks (or streams)*/
    public long getVideoTrackCount() {
        return VideoTrackCount(peer);
    }

    private static native long VideoTrackCount(long clip);

    /** @return the number of audio channels */
    public long getAudioChannelCount() {
        return AudioChannelCount(peer);
    }

    private static native long AudioChannelCount(long clip);

    /**
	 * @return the audio block count and size
	 */
    public AudioBlocks getAudioBlocks() {
        // The native call returns one value and writes the other through countPointer, which is
        // freed even if the call throws.
        LongPointer countPointer = LongPointer.allocate();
        try {
            long audioBlocks = AudioBlockCountAndSize(peer, countPointer.getPeer());
            return new AudioBlocks(audioBlocks, countPointer.get());
        } finally {
            STDLib.free(countPointer);
        }
    }

    private static native long AudioBlockCountAndSize(long clip, long counter);

    public long getAudioSampleCount() {
        return AudioSampleCount(peer);
    }

    private static native long AudioSampleCount(long clip);

    /** @return The original video frame encoded width */
    public long getWidth() {
        return Width(peer);
    }

    private static native long Width(long clip);

    /** @return The original video frame encoded height */
    public long getHeight() {
        return Height(peer);
    }

    private static native long Height(long clip);

    /** @return the video frame/audio frame rate */
    public float getVideoAudioFramerate() {
        return VideoAudioFramerate(peer);
    }

    private static native float VideoAudioFramerate(long clip);

    /** @return the time-code frame rate */
    public float getTimecodeFramerate() {
        return TimecodeFramerate(peer);
    }

    private static native float TimecodeFramerate(long clip);

    /** @return the number of video frames in the video track */
    public long getVideoFrameCount() {
        return VideoFrameCount(peer);
    }

    private static native long VideoFrameCount(long clip);

    /**
	 * @param frameNumber the video frame number
	 * @return the absolute time code for the given video frame, or null
	 */
    public String getAbsoluteTimecode(long frameNumber) {
        // Native strings arrive as UTF-8 bytes, and a null array is returned as null.
        byte[] result = AbsoluteTimecode(peer, frameNumber);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private static native byte[] AbsoluteTimecode(long clip, long frameNumber);

    /**
	 * @param frameNum the video frame number
	 * @return the edge time code for the given video frame, or null
	 */
    public String getEdgeTimecode(long frameNum) {
        byte[] result = EdgeTimecode(peer, frameNum);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private static native byte[] EdgeTimecode(long clip, long frameNumber);

    /** @return the number of metadata items in the clip. */
    public long getMetadataCount() {
        return MetadataCount(peer);
    }

    private static native long MetadataCount(long clip);

    /**
	 * @return whether the metadata key can be found in this clip
	 */
    public boolean metadataExists(String key) {
        // A null key is passed to native code as null, not encoded.
        return MetadataExists(peer, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static native boolean MetadataExists(long clip, byte[] key);

    /**
	 * @return the key of the metadata item at the given index, or null
	 */
    public String getMetadataItemKey(long index) {
        byte[] result = MetadataItemKey(peer, index);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private native static byte[] MetadataItemKey(long clip, long index);

    /**
	 * @return The int value of the metadata item referenced by key
	 * @param key the metadata key
	 */
    public int getMetadataItemAsInt(String key) {
        return MetadataItemAsInt(peer, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static native int MetadataItemAsInt(long clip, byte[] index);

    /**
     * Looks up by position instead of by key; getMetadataCount gives the number of items.
     */
    public int getMetadataItemAsInt(long index) {
        return MetadataItemAsInt(peer, index);
    }

    private static native int MetadataItemAsInt(long clip, long index);

    /** 
	 * @return the string value of the metadata item referenced by key, or null
	 * @param key the metadata key
	 */
    public String getMetadataItemAsString(String key) {
        byte[] result = MetadataItemAsString(peer, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private static native byte[] MetadataItemAsString(long clip, byte[] key);

    public String getMetadataItemAsString(long index) {
        byte[] result = MetadataItemAsString(peer, index);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    private static native byte[] MetadataItemAsString(long clip, long index);

    /** 
	 * @return the float value of the metadata item referenced by key
	 * @param key the metadata key
	 */
    public float getMetadataItemAsFloat(String key) {
        return MetadataItemAsFloat(peer, key != null ? key.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static native float MetadataItemAsFloat(long clip, byte[] key);

    public float getMetadataItemAsFloat(long index) {
        return MetadataItemAsFloat(peer, index);
    }

    private static native float MetadataItemAsFloat(long clip, long index);

    public MetadataType getMetadataItemType(String key) {
        return MetadataType.fromValue(MetadataItemType(peer, key != null ? key.getBytes(StandardCharsets.UTF_8) : null));
    }

    private static native int MetadataItemType(long clip, byte[] key);

    public MetadataType getMetadataItemType(long index) {
        return MetadataType.fromValue(MetadataItemType(peer, index));
    }

    private static native int MetadataItemType(long clip, long index);

    /** @return the number of markers in the clip */
    public long getMarkerCount() {
        return MarkerCount(peer);
    }

    private static native long MarkerCount(long clip);

    /**
	 * @return the marker at the given index, or null if there is none
	 * @param index the marker index
	 */
    public Marker getMarker(long index) {
        long markerPeer = GetMarker(peer, index);
        // A 0 from native code means there is no marker at that index.
        if (markerPeer == 0) {
            return null;
        }
        return new Marker(markerPeer);
    }

    public static native long GetMarker(long clip, long index);

    /** Fills the given settings with the clip's default image processing settings */
    public void getDefaultImageProcessingSettings(ImageProcessingSettings imageProcessingSettings) {
        // Rejects null and unallocated settings before native code writes into them.
        Preconditions.checkArgument(imageProcessingSettings != null && imageProcessingSettings.getPeer() != 0);
        GetDefaultImageProcessingSettings(peer, imageProcessingSettings.getPeer());
    }

    private static native void GetDefaultImageProcessingSettings(long clip, long param);

    /** 
	 * Decode an individual frame from the clip using the given video decode job
	 * 
	 * @param frameNumber the frame number to decode
	 * @param videoDecodeJob the video decode job
	 * @return the decode status
	 */
    public DecodeStatus decodeVideoFrame(long frameNumber, VideoDecodeJob videoDecodeJob) {
        // Rejects a null or unallocated job before passing its peer to native code.
        Preconditions.checkArgument(videoDecodeJob != null && videoDecodeJob.getPeer() !=0);
        return DecodeStatus.fromValue(DecodeVideoFrame(peer, frameNumber, videoDecodeJob.getPeer()));
    }

    private static native int DecodeVideoFrame(long clip, long frameNumber, long videoDecodeJob);
    
    /**
	 * Decode a portion of the audio track
	 * 
	 * @param startSample the first sample
	 * @param sampleCount the number of samples to decode
	 * @param samples the buffer for the decoded audio samples
	 * @param channelCount the channel count or mode passed to the decoder
	 * @return the number of samples decoded
	 */
    public long decodeAudio(long startSample, long sampleCount, BytePointer samples, long channelCount) {
        // sampleCount goes in through the pointer, and native code overwrites it with the number
        // of samples actually decoded, which is returned.
        LongPointer outSampleCount= LongPointer.fromArray(new long[]{sampleCount});
        try {
            // A failing status throws DecodeException, and the pointer is still freed. samples
            // must be non-null.
            DecodeException.checkStatus(DecodeStatus.fromValue(DecodeAudio(peer, startSample, outSampleCount.getPeer(), samples.getPeer(), channelCount)));
            return outSampleCount.get();
        } finally {
            STDLib.free(outSampleCount);
        }
    }

    private static native int DecodeAudio(long clip, long startSample, long countPointer, long samples, long channelCount);

}
