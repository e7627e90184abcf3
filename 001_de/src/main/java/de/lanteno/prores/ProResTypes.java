package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;

/**
 * Bindings for ProResTypes.h: the media and codec types of file writer tracks, the audio
 * description structs and PRRelease for the references the library hands out.
 */
@Include(value = "ProResTypes.h")
public class ProResTypes extends ProResLibrary {

	@Include(value = "ProResTypes.h")
	public enum PRMediaType implements IntEnum<PRMediaType> {
		kPRMediaType_Video,
		kPRMediaType_Audio,
		kPRMediaType_Timecode;

		@Override
		public native int value();

		public static PRMediaType fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}

		/**
		 * Null for media types the file writer has no track type for.
		 */
		public static PRMediaType fromMediaType(MediaType mediaType) {
			switch (mediaType) {
				case VIDEO :
					return kPRMediaType_Video;
				case AUDIO :
					return kPRMediaType_Audio;
				default :
					return null;
			}
		}
	}

	@Include(value = "ProResTypes.h")
	public enum PRVideoCodecType implements IntEnum<PRVideoCodecType> {
		kPRVideoCodecType_AppleProRes422Proxy,
		kPRVideoCodecType_AppleProRes422LT,
		kPRVideoCodecType_AppleProRes422,
		kPRVideoCodecType_AppleProRes422HQ,
		kPRVideoCodecType_AppleProRes4444,
		kPRVideoCodecType_AppleProRes4444XQ;

		@Override
		public native int value();

		public static PRVideoCodecType fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}

		/**
		 * Maps the ProRes four-character codes (apco, apcs, apcn, apch, ap4h, ap4x); null for any
		 * other code.
		 */
		public static PRVideoCodecType fromFourCC(FourCC fourCC) {
			switch (fourCC.toString()) {
				case "apco" :
					return kPRVideoCodecType_AppleProRes422Proxy;
				case "apcs" :
					return kPRVideoCodecType_AppleProRes422LT;
				case "apcn" :
					return kPRVideoCodecType_AppleProRes422;
				case "apch" :
					return kPRVideoCodecType_AppleProRes422HQ;
				case "ap4h" :
					return kPRVideoCodecType_AppleProRes4444;
				case "ap4x" :
					return kPRVideoCodecType_AppleProRes4444XQ;
				default :
					return null;
			}
		}
	}

	@Include(value = "ProResTypes.h")
	public enum AudioChannelLayoutTag implements IntEnum<AudioChannelLayoutTag> {
		kAudioChannelLayoutTag_UseChannelBitmap;

		@Override
		public native int value();

		public static AudioChannelLayoutTag fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}

	/**
	 * CoreAudio's AudioChannelLayout, used here with a channel bitmap and no channel descriptions.
	 */
	@Include(value = "ProResTypes.h")
	public static class AudioChannelLayout extends Struct<AudioChannelLayout> {

		@SizeOf
		private static native long SIZEOF();

		public static final long SIZEOF = SIZEOF();

		AudioChannelLayout(final long base) {
			super(base);
		}

		public void mChannelLayoutTag(final AudioChannelLayoutTag tag) {
			mChannelLayoutTag0(tag.value());
		}

		private native void mChannelLayoutTag0(int tag);

		public native void mChannelBitmap(int bitmap);
	}

	/**
	 * CoreAudio's AudioStreamBasicDescription of linear PCM samples.
	 */
	@Include(value = "ProResTypes.h")
	public static class AudioStreamBasicDescription extends Struct<AudioStreamBasicDescription> {
		// kAudioFormatLinearPCM and the format flags float (1), signed integer (4), packed (8)
		// and non-interleaved (32)
		private static final int LINEAR_PCM = FourCC.codeOf("lpcm");
		private static final int FLAG_FLOAT = 1;
		private static final int FLAG_SIGNED_INTEGER = 4;
		private static final int FLAG_PACKED = 8;
		private static final int FLAG_NON_INTERLEAVED = 32;

		@SizeOf
		private static native long SIZEOF();

		public static final long SIZEOF = SIZEOF();

		AudioStreamBasicDescription(final long base) {
			super(base);
		}

		public native void mSampleRate(double sampleRate);

		public native void mFormatID(int formatID);

		public native void mFormatFlags(int formatFlags);

		public native void mBytesPerPacket(int bytesPerPacket);

		public native void mFramesPerPacket(int framesPerPacket);

		public native void mBytesPerFrame(int bytesPerFrame);

		public native void mChannelsPerFrame(int channelsPerFrame);

		public native void mBitsPerChannel(int bitsPerChannel);

		/**
		 * Describes the stream's samples as linear PCM, one frame per packet. Planar samples are
		 * non-interleaved, so a frame then holds one channel. The caller frees the struct with
		 * STDLib.freeStruct.
		 */
		public static AudioStreamBasicDescription createFromStream(final AudioStream audioStream) {
			final SampleFormat sampleFormat = audioStream.getSampleFormat();
			final int bits = sampleFormat.getBitWidth();
			final int channels = sampleFormat.isPlanar() ? 1 : audioStream.getChannelLayout().getChannelCount();
			final int flags = (sampleFormat.isInteger() ? FLAG_SIGNED_INTEGER : FLAG_FLOAT) | FLAG_PACKED
					| (sampleFormat.isPlanar() ? FLAG_NON_INTERLEAVED : 0);

			final AudioStreamBasicDescription description = STDLib.allocate(AudioStreamBasicDescription.class).get();
			description.mSampleRate(audioStream.getSampleRate());
			description.mFormatID(LINEAR_PCM);
			description.mFormatFlags(flags);
			description.mBytesPerPacket(channels * bits / 8);
			description.mFramesPerPacket(1);
			description.mBytesPerFrame(channels * bits / 8);
			description.mChannelsPerFrame(channels);
			description.mBitsPerChannel(bits);
			return description;
		}
	}

	/**
	 * Releases a reference the library handed out (a format description, a writer); null is
	 * ignored.
	 */
	public static void release(TypedPointer<?> ref) {
		if (ref != null) {
			PRRelease(ref);
		}
	}

	// extern void PRRelease(PRTypeRef ref);
	private static native void PRRelease(Pointer<?> ref);
}
