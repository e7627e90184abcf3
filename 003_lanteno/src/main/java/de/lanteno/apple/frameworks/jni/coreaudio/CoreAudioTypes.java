/*
 * Mirrors CoreAudio type declarations in Java. Structs wrap a native address and read or write
 * each field through native accessors. Enums get their numbers from native code through value(),
 * and fromValue maps back through JNI.enumFromValue. Three factories fill natively allocated
 * structs from the program's media types: a PCM stream description from an AudioStream, a stream
 * description from a Picture that treats AAC and AC3 as compressed and everything else as linear
 * PCM, and a channel layout from a MediaFormat. Several derived fields are read back from fields
 * already written, so the order of setter calls matters.
 */
package de.lanteno.apple.frameworks.jni.coreaudio;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.streams.AudioStream;

import jakarta.annotation.Nonnull;

@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
@NativeLibrary2( name = "AppleFrameworks" )
public class CoreAudioTypes extends Library
{

	/**
	 * Runs loadLibraries for this class once, when the class is initialized, so the native methods
	 * declared here can be bound to library code.
	 */
	static
	{
		loadLibraries( CoreAudioTypes.class );
	}


	/**
	 * Wraps a packet description: a 64-bit start offset, and a variable frame count and data byte
	 * size that are 32-bit unsigned native values carried in Java ints.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public static class AudioStreamPacketDescription extends Struct< AudioStreamPacketDescription >
	{

		/**
		 * Wraps an existing native struct at pAddress, so every accessor reads and writes through
		 * that address.
		 */
		protected AudioStreamPacketDescription( final long pAddress )
		{
			super( pAddress );
		}


		/**
		 * Struct size reported by native code; it is read once into SIZEOF when the nested class
		 * is initialized.
		 */
		@NativeOnly
		private static native long SIZEOF();
		public static final long SIZEOF = SIZEOF();

		public native long mStartOffset();

		public native void mStartOffset( @NativeAlias( name = "SInt64" ) long value );

		public native int mVariableFramesInPacket();

		public native void mVariableFramesInPacket( @NativeAlias( name = "UInt32" ) int value );

		public native int mDataByteSize();

		public native void mDataByteSize( @NativeAlias( name = "UInt32" ) int value );

	}

	/**
	 * Format identifiers; value() is native, so each constant's number comes from native code
	 * rather than from its ordinal, and reordering constants does not change the values.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum AudioFormatID implements IntEnum< AudioFormatID >
	{
		kAudioFormatLinearPCM,
		kAudioFormatAC3,
		kAudioFormat60958AC3,
		kAudioFormatAppleIMA4,
		kAudioFormatMPEG4AAC,
		kAudioFormatMPEG4CELP,
		kAudioFormatMPEG4HVXC,
		kAudioFormatMPEG4TwinVQ,
		kAudioFormatMACE3,
		kAudioFormatMACE6,
		kAudioFormatULaw,
		kAudioFormatALaw,
		kAudioFormatQDesign,
		kAudioFormatQDesign2,
		kAudioFormatQUALCOMM,
		kAudioFormatMPEGLayer1,
		kAudioFormatMPEGLayer2,
		kAudioFormatMPEGLayer3,
		kAudioFormatTimeCode,
		kAudioFormatMIDIStream,
		kAudioFormatParameterValueStream,
		kAudioFormatAppleLossless,
		kAudioFormatMPEG4AAC_HE,
		kAudioFormatMPEG4AAC_LD,
		kAudioFormatMPEG4AAC_ELD,
		kAudioFormatMPEG4AAC_ELD_SBR,
		kAudioFormatMPEG4AAC_ELD_V2,
		kAudioFormatMPEG4AAC_HE_V2,
		kAudioFormatMPEG4AAC_Spatial,
		kAudioFormatAMR,
		kAudioFormatAudible,
		kAudioFormatiLBC,
		kAudioFormatDVIIntelIMA,
		kAudioFormatMicrosoftGSM,
		kAudioFormatAES3;

		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static AudioFormatID fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, AudioFormatID.values() );
		}

	}

	/**
	 * Format flags; the factories below combine them into a single int bitmask with IntEnum.or and
	 * | before passing them to mFormatFlags.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum AudioFormatFlags implements IntEnum< AudioFormatFlags >
	{
		kAudioFormatFlagIsFloat,
		kAudioFormatFlagIsBigEndian,
		kAudioFormatFlagIsSignedInteger,
		kAudioFormatFlagIsPacked,
		kAudioFormatFlagIsAlignedHigh,
		kAudioFormatFlagIsNonInterleaved,
		kAudioFormatFlagIsNonMixable,
		kAudioFormatFlagsAreAllClear,
		kLinearPCMFormatFlagIsFloat,
		kLinearPCMFormatFlagIsBigEndian,
		kLinearPCMFormatFlagIsSignedInteger,
		kLinearPCMFormatFlagIsPacked,
		kLinearPCMFormatFlagIsAlignedHigh,
		kLinearPCMFormatFlagIsNonInterleaved,
		kLinearPCMFormatFlagIsNonMixable,
		kLinearPCMFormatFlagsSampleFractionShift,
		kLinearPCMFormatFlagsSampleFractionMask,
		kLinearPCMFormatFlagsAreAllClear,
		kAppleLosslessFormatFlag_16BitSourceData,
		kAppleLosslessFormatFlag_20BitSourceData,
		kAppleLosslessFormatFlag_24BitSourceData,
		kAppleLosslessFormatFlag_32BitSourceData;

		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static AudioFormatFlags fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, AudioFormatFlags.values() );
		}

	}

	/**
	 * Stream format description; each factory below sets every field, including mReserved, on
	 * freshly allocated memory.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public static class AudioStreamBasicDescription extends Struct< AudioStreamBasicDescription >
	{

		protected AudioStreamBasicDescription( final long pAddress )
		{
			super( pAddress );
		}

		/**
		 * Describes the program's decoded audio stream as linear PCM, one frame per packet; planar
		 * samples are non-interleaved, so a frame then holds one channel. The caller frees the
		 * struct through its pointer.
		 */
		public static AudioStreamBasicDescription createFromStream( final AudioStream pStream )
		{
			// Bit width comes from the sample format alone; this variant never looks at
			// codec-specific bits per sample.
			final SampleFormat vSampleFormat = pStream.getSampleFormat();
			final int vBits = vSampleFormat.getBitWidth();
			// Planar data is described per channel buffer, so one channel is used instead of the
			// layout's channel count.
			final int vChannels = vSampleFormat.isPlanar() ? 1 : pStream.getChannelLayout().getChannelCount();
			final AudioStreamBasicDescription vDescription = STDLib.allocate( AudioStreamBasicDescription.class )
					.get();

			vDescription.mBitsPerChannel( vBits );
			// Example: stereo interleaved 16-bit gives 2 * 16 / 8 = 4 bytes per frame, while
			// planar 16-bit gives 1 * 16 / 8 = 2.
			vDescription.mBytesPerFrame( vChannels * vBits / 8 );
			// One frame per packet, so bytes per packet equals bytes per frame; the value is read
			// back from the struct, so this must follow the line above.
			vDescription.mBytesPerPacket( vDescription.mBytesPerFrame() );
			vDescription.mChannelsPerFrame( vChannels );
			// Example: interleaved integer samples get SignedInteger|Packed, while planar float
			// samples get Float|Packed|NonInterleaved.
			vDescription.mFormatFlags( IntEnum.or( vSampleFormat.isInteger() ? AudioFormatFlags.kAudioFormatFlagIsSignedInteger
					: AudioFormatFlags.kAudioFormatFlagIsFloat, AudioFormatFlags.kAudioFormatFlagIsPacked )
					| ( vSampleFormat.isPlanar() ? AudioFormatFlags.kAudioFormatFlagIsNonInterleaved.value() : 0 ) );
			vDescription.mFormatID( AudioFormatID.kAudioFormatLinearPCM );
			vDescription.mFramesPerPacket( 1 );
			vDescription.mReserved( 0 );
			vDescription.mSampleRate( pStream.getSampleRate() );

			return vDescription;
		}

		/**
		 * Describes a Picture's audio. AAC and AC3 return early as compressed formats, and all
		 * other codecs fall through to a linear PCM description whose layout depends on the sample
		 * format.
		 */
		public static AudioStreamBasicDescription createFromStream( final Picture pPicture )
		{
			final AudioStreamBasicDescription vDescription = STDLib.allocate( AudioStreamBasicDescription.class )
					.get();

			// Compressed AAC gets 0 for bits, bytes per frame, bytes per packet and flags; only
			// channel count, frames per packet and sample rate come from the picture.
			if ( pPicture.getAudioCodec() == AudioCodec.AAC )
			{
				vDescription.mBitsPerChannel( 0 );
				vDescription.mBytesPerFrame( 0 );
				vDescription.mBytesPerPacket( 0 );
				vDescription.mChannelsPerFrame( pPicture.getChannelLayout().trackCount() );
				vDescription.mFormatFlags( 0 );
				vDescription.mFormatID( AudioFormatID.kAudioFormatMPEG4AAC );
				vDescription.mFramesPerPacket( pPicture.getFramesPerPacket() );
				vDescription.mReserved( 0 );
				vDescription.mSampleRate( pPicture.getSampleRate() );

				return vDescription;
			}
			// AC3 fills the same fields as the AAC branch and differs only in its format ID.
			if ( pPicture.getAudioCodec() == AudioCodec.AC3 )
			{
				vDescription.mBitsPerChannel( 0 );
				vDescription.mBytesPerFrame( 0 );
				vDescription.mBytesPerPacket( 0 );
				vDescription.mChannelsPerFrame( pPicture.getChannelLayout().trackCount() );
				vDescription.mFormatFlags( 0 );
				vDescription.mFormatID( AudioFormatID.kAudioFormatAC3 );
				vDescription.mFramesPerPacket( pPicture.getFramesPerPacket() );
				vDescription.mReserved( 0 );
				vDescription.mSampleRate( pPicture.getSampleRate() );

				return vDescription;
			}

			// Linear PCM path, used for every codec other than AAC and AC3.
			final SampleFormat vSampleFormat = pPicture.getSampleFormat();
			// A positive codec bits-per-sample value wins over the sample format width. Example: a
			// codec reporting 24 with a 32-bit sample format gives 24 bits.
			vDescription.mBitsPerChannel( pPicture.getAudioCodec().getBitsPerSample() > 0 ? pPicture.getAudioCodec().getBitsPerSample()
					: vSampleFormat.getBitWidth() );
			// Reads back the bits just stored. Example: 6 tracks of 16 bits give 6 * 16 / 8 = 12
			// bytes per frame.
			vDescription.mBytesPerFrame( pPicture.getChannelLayout().trackCount() * vDescription.mBitsPerChannel() / 8 );
			vDescription.mBytesPerPacket( vDescription.mBytesPerFrame() );
			vDescription.mChannelsPerFrame( pPicture.getChannelLayout().trackCount() );

			// Unsigned 8-bit samples get Packed without SignedInteger, so the samples are
			// described as unsigned integers.
			if ( vSampleFormat == SampleFormat.UNSIGNED_8_BIT )
			{
				vDescription.mFormatFlags( AudioFormatFlags.kAudioFormatFlagIsPacked.value() );
			}
			else if ( vSampleFormat == SampleFormat.SIGNED_16_BIT || vSampleFormat == SampleFormat.SIGNED_32_BIT )
			{
				vDescription.mFormatFlags( IntEnum.or( AudioFormatFlags.kAudioFormatFlagIsSignedInteger, AudioFormatFlags.kAudioFormatFlagIsPacked ) );
			}
			else if ( vSampleFormat == SampleFormat.SIGNED_16_BIT_P || vSampleFormat == SampleFormat.SIGNED_32_BIT_P )
			{
				vDescription.mFormatFlags( IntEnum.or( AudioFormatFlags.kAudioFormatFlagIsSignedInteger, AudioFormatFlags.kAudioFormatFlagIsNonInterleaved,
						AudioFormatFlags.kAudioFormatFlagIsPacked ) );
				vDescription.mBytesPerFrame( vDescription.mBitsPerChannel() / 8 );
				vDescription.mBytesPerPacket( vDescription.mBytesPerFrame() );
				vDescription.mChannelsPerFrame( 1 );
			}
			else if ( vSampleFormat == SampleFormat.FLOAT )
			{
				vDescription.mFormatFlags( IntEnum.or( AudioFormatFlags.kAudioFormatFlagIsFloat, AudioFormatFlags.kAudioFormatFlagIsPacked ) );
			}
			else if ( vSampleFormat == SampleFormat.FLOAT_P )
			{
				vDescription.mFormatFlags( IntEnum.or( AudioFormatFlags.kAudioFormatFlagIsFloat, AudioFormatFlags.kAudioFormatFlagIsNonInterleaved,
						AudioFormatFlags.kAudioFormatFlagIsPacked ) );
				vDescription.mBytesPerFrame( 4 );
				vDescription.mBytesPerPacket( 4 );
				vDescription.mChannelsPerFrame( 1 );
			}
			else
			{
				vDescription.mFormatFlags( AudioFormatFlags.kAudioFormatFlagIsPacked.value() );
				vDescription.mFormatFlags( IntEnum.or( AudioFormatFlags.kAudioFormatFlagIsSignedInteger, AudioFormatFlags.kAudioFormatFlagIsPacked ) );
			}
			// Every PCM case shares these fields: linear PCM, one frame per packet, and the
			// picture's sample rate.
			vDescription.mFormatID( AudioFormatID.kAudioFormatLinearPCM );
			vDescription.mFramesPerPacket( 1 );
			vDescription.mReserved( 0 );
			vDescription.mSampleRate( pPicture.getSampleRate() );

			return vDescription;
		}


		/**
		 * Native struct size, fixed when the nested class is initialized.
		 */
		@NativeOnly
		private static native long SIZEOF();
		public static final long SIZEOF = SIZEOF();

		public native double mSampleRate();

		public native void mSampleRate( @NativeAlias( name = "Float64" ) int value );

		public native AudioFormatID mFormatID();

		public native void mFormatID( AudioFormatID value );

		public native int mFormatFlags();

		public native void mFormatFlags( int value );

		public native int mBytesPerPacket();

		public native void mBytesPerPacket( @NativeAlias( name = "UInt32" ) int value );

		public native int mFramesPerPacket();

		public native void mFramesPerPacket( @NativeAlias( name = "UInt32" ) int value );

		public native int mBytesPerFrame();

		public native void mBytesPerFrame( @NativeAlias( name = "UInt32" ) int value );

		public native int mChannelsPerFrame();

		public native void mChannelsPerFrame( @NativeAlias( name = "UInt32" ) int value );

		public native int mBitsPerChannel();

		public native void mBitsPerChannel( @NativeAlias( name = "UInt32" ) int value );

		public native int mReserved();

		public native void mReserved( @NativeAlias( name = "UInt32" ) int value );

	}

	/**
	 * Channel layout wrapper; the factory sets only the tag and, for bitmap layouts, the bitmap,
	 * and leaves mNumberChannelDescriptions as allocated.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public static class AudioChannelLayout extends Struct< AudioChannelLayout >
	{

		protected AudioChannelLayout( final long pAddress )
		{
			super( pAddress );
		}


		/**
		 * Chooses one of three tag encodings: discrete in order, channel bitmap, or unknown with a
		 * channel count.
		 */
		public static AudioChannelLayout createFromLayout( @Nonnull final MediaFormat pMediaFormat )
		{
			// A null format fails here with Guava's NullPointerException before any native memory
			// is allocated.
			Preconditions.checkNotNull( pMediaFormat );
			final AudioChannelLayout vAudioChannelLayout = STDLib.allocate( AudioChannelLayout.class )
					.get();

			// Only the first track decides whether the layout is discrete, so the format must have
			// at least one track.
			if ( pMediaFormat.getTracks().get( 0 ) == ChannelType.DISCRETE )
			{
				// The track count is ORed into the tag's low bits. Example: 4 discrete tracks give
				// DiscreteInOrder | 4.
				vAudioChannelLayout
						.mChannelLayoutTag(
								AudioChannelLayoutTag.kAudioChannelLayoutTag_DiscreteInOrder.value() | pMediaFormat.trackCount() );
			}
			else
			{
				// A non-zero id means the format maps to a channel bitmap; the int cast keeps only
				// the low 32 bits of the id.
				final long vId = MediaFormat.toId( pMediaFormat );
				if ( vId != 0 )
				{
					vAudioChannelLayout.mChannelLayoutTag( AudioChannelLayoutTag.kAudioChannelLayoutTag_UseChannelBitmap.value() );
					vAudioChannelLayout.mChannelBitmap( (int) vId );
				}
				else
				{
					// With no bitmap available, the Unknown tag still records the track count in
					// its low bits, the same way as the discrete case.
					vAudioChannelLayout.mChannelLayoutTag( AudioChannelLayoutTag.kAudioChannelLayoutTag_Unknown.value() | pMediaFormat.trackCount() );
				}
			}
			return vAudioChannelLayout;
		}


		@NativeOnly
		private static native long SIZEOF();
		public static final long SIZEOF = SIZEOF();

		public native int mChannelLayoutTag();

		public native void mChannelLayoutTag( @NativeAlias( name = "AudioChannelLayoutTag" ) int value );

		public native int mChannelBitmap();

		public native void mChannelBitmap( int value );

		public native int mNumberChannelDescriptions();

		public native void mNumberChannelDescriptions( @NativeAlias( name = "UInt32" ) int value );

	}

	/**
	 * Layout tags; as with the other enums, the numbers come from native value(), not from
	 * ordinals.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum AudioChannelLayoutTag implements IntEnum< AudioChannelLayoutTag >
	{
		kAudioChannelLayoutTag_UseChannelBitmap,
		kAudioChannelLayoutTag_Mono,
		kAudioChannelLayoutTag_Stereo,
		kAudioChannelLayoutTag_DiscreteInOrder,
		kAudioChannelLayoutTag_Unknown;
		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static AudioChannelLayoutTag fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, AudioChannelLayoutTag.values() );
		}
	}

	/**
	 * SMPTE frame-rate types, read and written whole through SMPTETime.mType.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum SMPTETimeType implements IntEnum< SMPTETimeType >
	{
		kSMPTETimeType24,
		kSMPTETimeType25,
		kSMPTETimeType30Drop,
		kSMPTETimeType30,
		kSMPTETimeType2997,
		kSMPTETimeType2997Drop,
		kSMPTETimeType60,
		kSMPTETimeType5994,
		kSMPTETimeType60Drop,
		kSMPTETimeType5994Drop,
		kSMPTETimeType50,
		kSMPTETimeType2398;
		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static SMPTETimeType fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, SMPTETimeType.values() );
		}

	}

	/**
	 * SMPTE flags; SMPTETime.mFlags takes exactly one of these constants rather than a combined
	 * int.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum SMPTETimeFlags implements IntEnum< SMPTETimeFlags >
	{
		kSMPTETimeValid,
		kSMPTETimeRunning;
		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static SMPTETimeFlags fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, SMPTETimeFlags.values() );
		}

	}

	/**
	 * SMPTE time wrapper; the signed 16-bit native fields map to Java shorts, and the unsigned
	 * 32-bit counter maps to an int.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public static class SMPTETime extends Struct< SMPTETime >
	{

		protected SMPTETime( final long pAddress )
		{
			super( pAddress );
		}


		@NativeOnly
		private static native long SIZEOF();
		public static final long SIZEOF = SIZEOF();

		public native short mSubframes();

		public native void mSubframes( @NativeAlias( name = "SInt16" ) short value );

		public native short mSubframeDivisor();

		public native void mSubframeDivisor( @NativeAlias( name = "SInt16" ) short value );

		public native int mCounter();

		public native void mCounter( @NativeAlias( name = "UInt32" ) int value );

		public native SMPTETimeType mType();

		public native void mType( SMPTETimeType value );

		public native SMPTETimeFlags mFlags();

		public native void mFlags( SMPTETimeFlags value );

		public native short mHours();

		public native void mHours( @NativeAlias( name = "SInt16" ) short value );

		public native short mMinutes();

		public native void mMinutes( @NativeAlias( name = "SInt16" ) short value );

		public native short mSeconds();

		public native void mSeconds( @NativeAlias( name = "SInt16" ) short value );

		public native short mFrames();

		public native void mFrames( @NativeAlias( name = "SInt16" ) short value );

	}

	/**
	 * Validity flags for the fields of an AudioTimeStamp.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public enum AudioTimeStampFlags implements IntEnum< AudioTimeStampFlags >
	{
		kAudioTimeStampSampleTimeValid,
		kAudioTimeStampHostTimeValid,
		kAudioTimeStampRateScalarValid,
		kAudioTimeStampWordClockTimeValid,
		kAudioTimeStampSMPTETimeValid;
		@Override
		public native int value();

		/** @return the enum entry with the value */
		public static AudioTimeStampFlags fromValue( final int pValue )
		{
			return JNI.enumFromValue( pValue, AudioTimeStampFlags.values() );
		}

	}

	/**
	 * Timestamp wrapper holding sample time, host time, rate scalar, word clock time and an
	 * embedded SMPTETime.
	 */
	@SuppressWarnings( "javadoc" )
	@PlatformTarget( name = "CoreAudio/CoreAudioTypes.h" )
	public static class AudioTimeStamp extends Struct< AudioTimeStamp >
	{

		protected AudioTimeStamp( final long pAddress )
		{
			super( pAddress );
		}


		@NativeOnly
		private static native long SIZEOF();
		public static final long SIZEOF = SIZEOF();

		public native double mSampleTime();

		public native void mSampleTime( @NativeAlias( name = "Float64" ) double value );

		public native long mHostTime();

		public native void mHostTime( @NativeAlias( name = "UInt64" ) long value );

		public native double mRateScalar();

		public native void mRateScalar( @NativeAlias( name = "Float64" ) double value );

		public native long mWordClockTime();

		public native void mWordClockTime( @NativeAlias( name = "UInt64" ) long value );

		/**
		 * Returns the embedded SMPTE time as an SMPTETime wrapper object.
		 */
		public native SMPTETime mSMPTETime();

		public native void mSMPTETime( SMPTETime value );

		/**
		 * Typed as plain int, unlike SMPTETime.mFlags, which takes a single SMPTETimeFlags
		 * constant.
		 */
		public native int mFlags();

		public native void mFlags( int value );

		public native int mReserved();

		public native void mReserved( @NativeAlias( name = "UInt32" ) int value );

	}

}
