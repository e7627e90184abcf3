package de.lanteno.apple.frameworks.jni.audiotoolbox;

import de.lanteno.apple.frameworks.jni.coreaudio.CoreAudioTypes;
import de.lanteno.jni.objc.NSObject;
import de.lanteno.jni.Block;
import de.lanteno.jni.Callback;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;

/**
 * AudioToolbox's audio queue: an output queue that plays the PCM buffers enqueued on it and hands
 * each played buffer back to its output block. Calls with a status result throw when the status
 * is not 0; the getters return the value.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "AudioToolbox/AudioQueue.h")
public class AudioQueue extends Library {

	static {
		Library.register(AudioQueue.class);
	}

	/**
	 * AudioQueueNewOutputWithDispatchQueue: a queue for the described stream whose output block
	 * runs on the dispatch queue.
	 */
	public static native AudioQueueRef newOutput(Pointer<?> streamDescription, NSObject dispatchQueue,
			Block<AudioQueueOutputCallbackBlock> outputBlock);

	/** AudioQueueDispose; immediate stops at once, otherwise after the enqueued buffers. */
	public static native void dispose(AudioQueueRef queue, boolean immediate);

	public static native AudioQueueBufferRef allocateBuffer(AudioQueueRef queue, @NativeType(value = "UInt32") int byteSize);

	public static native void freeBuffer(AudioQueueRef queue, AudioQueueBufferRef buffer);

	public static native void enqueueBuffer(AudioQueueRef queue, AudioQueueBufferRef buffer);

	/** AudioQueueStart; a null start time starts as soon as possible. */
	public static native void start(AudioQueueRef queue, CoreAudioTypes.AudioTimeStamp startTime);

	/** AudioQueuePrime; 0 decodes all enqueued frames. */
	public static native void prime(AudioQueueRef queue, @NativeType(value = "UInt32") int numberOfFramesToPrepare);

	/** AudioQueueStop; immediate stops at once, otherwise after the enqueued buffers have played. */
	public static native void stop(AudioQueueRef queue, boolean immediate);

	public static native void pause(AudioQueueRef queue);

	/** AudioQueueReset: drops the enqueued buffers and resets the queue's time. */
	public static native void reset(AudioQueueRef queue);

	public static native float getParameter(AudioQueueRef queue, AudioQueueParameterID parameter);

	public static native void setParameter(AudioQueueRef queue, AudioQueueParameterID parameter, float value);

	/** A UInt32 property of the queue. */
	public static native int getIntProperty(AudioQueueRef queue, AudioQueuePropertyID property);

	/** Sets a UInt32 property of the queue. */
	public static native void setIntProperty(AudioQueueRef queue, AudioQueuePropertyID property, int value);

	public static native void setProperty(AudioQueueRef queue, AudioQueuePropertyID property, Pointer<?> data,
			@NativeType(value = "UInt32") int dataSize);

	/** The listener block runs whenever the property changes; the status is returned. */
	public static native int AudioQueueAddPropertyListenerBlock(AudioQueueRef queue, AudioQueuePropertyID property,
			Block<AudioQueuePropertyListenerProc> listener);

	/** Removes a listener added with AudioQueueAddPropertyListenerBlock, given its block pointer. */
	public static native void removePropertyListener(AudioQueueRef queue, AudioQueuePropertyID property, Pointer<?> listener);

	/**
	 * AudioQueueGetCurrentTime: the queue's current time stamp, whose sample time counts the frames
	 * played since the queue started. The timeline and discontinuity out-parameters may be null.
	 */
	public static native CoreAudioTypes.AudioTimeStamp getCurrentTime(AudioQueueRef queue, Pointer<?> timeline,
			Pointer<?> discontinuity);

	@Callback
	public interface AudioQueueOutputCallbackBlock {
		void callback(AudioQueueRef inAQ, AudioQueueBufferRef inBuffer);
	}

	@Callback
	public interface AudioQueuePropertyListenerProc {
		void callback(AudioQueueRef inAQ, AudioQueuePropertyID inID);
	}

	@Include(value = "AudioToolbox/AudioQueue.h")
	public static class AudioQueueRef extends TypedPointer<AudioQueueRef> {

		private AudioQueueRef(long address) {
			super(address, AudioQueueRef.class);
		}
	}

	@Include(value = "AudioToolbox/AudioQueue.h")
	public static class AudioQueueBufferRef extends TypedPointer<AudioQueueBufferRef> {

		private AudioQueueBufferRef(long address) {
			super(address, AudioQueueBufferRef.class);
		}

		/** The buffer this reference points to. */
		public native AudioQueueBuffer getBuffer();
	}

	/**
	 * An audio queue buffer: its capacity, its data and the number of valid bytes in it.
	 */
	@Include(value = "AudioToolbox/AudioQueue.h")
	public static class AudioQueueBuffer extends Struct<AudioQueueBuffer> {

		public static final long SIZEOF = SIZEOF();

		private AudioQueueBuffer(long address) {
			super(address);
		}

		public native int mAudioDataBytesCapacity();

		public native Pointer<?> mAudioData();

		public native int mAudioDataByteSize();

		public native void mAudioDataByteSize(@NativeType(value = "UInt32") int value);

		@SizeOf
		private static native long SIZEOF();
	}

	@Include(value = "AudioToolbox/AudioQueue.h")
	public enum AudioQueuePropertyID implements IntEnum<AudioQueuePropertyID> {
		kAudioQueueProperty_IsRunning,
		kAudioQueueProperty_ChannelLayout,
		kAudioQueueProperty_EnableTimePitch,
		kAudioQueueProperty_TimePitchAlgorithm,
		kAudioQueueProperty_TimePitchBypass;

		@Override
		public native int value();

		public static AudioQueuePropertyID fromValue(int value) {
			return JNI.enumFromValue(value, AudioQueuePropertyID.values());
		}
	}

	@Include(value = "AudioToolbox/AudioQueue.h")
	public enum AudioQueueParameterID implements IntEnum<AudioQueueParameterID> {
		kAudioQueueParam_Volume,
		kAudioQueueParam_PlayRate;

		@Override
		public native int value();

		public static AudioQueueParameterID fromValue(int value) {
			return JNI.enumFromValue(value, AudioQueueParameterID.values());
		}
	}

	@Include(value = "AudioToolbox/AudioQueue.h")
	public enum AudioQueueTimePitchAlgorithm implements IntEnum<AudioQueueTimePitchAlgorithm> {
		kAudioQueueTimePitchAlgorithm_Varispeed;

		@Override
		public native int value();

		public static AudioQueueTimePitchAlgorithm fromValue(int value) {
			return JNI.enumFromValue(value, AudioQueueTimePitchAlgorithm.values());
		}
	}
}
