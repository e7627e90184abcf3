/*
 * Translates between the media layer's audio stream descriptions and Core Audio structures.
 * toAudioDescription fills an AudioStreamBasicDescription from a stream's codec, channel count,
 * sample rate and sample format. toSampleFormat, toAudioCodec and toSampleTime read such a
 * description back. toChannelLayout maps four fixed channel layouts to a tagged
 * AudioChannelLayout. All methods are static and keep no state, and the reading and layout methods
 * throw IllegalArgumentException for values they cannot map, except that toSampleFormat returns
 * null for non-PCM descriptions.
 */
package de.lanteno.media.av.format;

import de.lanteno.apple.frameworks.audiotoolbox.AudioChannelLayout;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatId;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;

public class AudioFormatConverter {
	
	/**
	 * Uses the stream's own sample format; the two-argument overload lets a caller describe a
	 * different PCM layout for the same stream.
	 */
	public static AudioStreamBasicDescription toAudioDescription(AudioStream audioStream) {
		return toAudioDescription(audioStream, audioStream.getSampleFormat() );
	}
	
	/**
	 * Chooses one of three paths by comparing the stream codec by identity: AAC, AC-3, or linear
	 * PCM for everything else; the sampleFormat argument is only read on the PCM path.
	 */
	public static AudioStreamBasicDescription toAudioDescription(AudioStream audioStream, SampleFormat sampleFormat) {
		final AudioStreamBasicDescription desc = new AudioStreamBasicDescription();
		desc.clear();
		// The compressed branches leave the bit and byte sizes at zero and copy frames per packet
		// from the stream.
		if (audioStream.getStreamCodec() == Codec2.AAC) {
			desc.mBitsPerChannel = 0;
			desc.mBytesPerFrame = 0;
			desc.mBytesPerPacket = 0;
			desc.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
			desc.mFormatFlags = 0; 
			desc.mFormatID = AudioFormatId.MPEG4_AAC;
			desc.mFramesPerPacket = audioStream.getNumFramesPerPacket(); 
			desc.mReserved = 0;
			desc.mSampleRate = audioStream.getSampleRate();
			return desc;
		} else if (audioStream.getStreamCodec() == Codec2.AC3) {
			desc.mBitsPerChannel = 0;
			desc.mBytesPerFrame = 0;
			desc.mBytesPerPacket = 0;
			desc.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
			desc.mFormatFlags = 0;
			desc.mFormatID = AudioFormatId.AC3;
			desc.mFramesPerPacket = audioStream.getNumFramesPerPacket();
			desc.mReserved = 0;
			desc.mSampleRate = audioStream.getSampleRate();
			return desc;
		} else {
			// A positive codec bit depth wins over the sample format width; a codec depth of 24
			// with a 32-bit sample format gives 24 bits per channel.
			desc.mBitsPerChannel = audioStream.getStreamCodec().getBitDepth() > 0 ?  audioStream.getStreamCodec().getBitDepth() : sampleFormat.getBitWidth();
			// Interleaved frame size: 2 channels at 16 bits give (2 * 16) / 8 = 4 bytes, and with
			// one frame per packet the packet size is the same.
			desc.mBytesPerFrame = (audioStream.getChannelLayout().getChannelCount() * desc.mBitsPerChannel) / 8;
			desc.mBytesPerPacket = desc.mBytesPerFrame;
			desc.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
			
			// format flags: 1 float, 4 signed integer, 8 packed, 32 non-interleaved
			if (sampleFormat == SampleFormat.UNSIGNED_8_BIT) {
				// 8 = packed (8), unsigned integer.
				desc.mFormatFlags = 8;
			} else if (sampleFormat == SampleFormat.SIGNED_16_BIT || sampleFormat == SampleFormat.SIGNED_32_BIT) {
				// 12 = signed integer (4) + packed (8), interleaved.
				desc.mFormatFlags = 12;
			} else if (sampleFormat == SampleFormat.SIGNED_16_BIT_P || sampleFormat == SampleFormat.SIGNED_32_BIT_P) {
				// 44 = signed integer (4) + packed (8) + non-interleaved (32). One channel per buffer.
				desc.mFormatFlags = 44;
				// A planar layout describes a single channel buffer, so a frame holds one sample:
				// 16 bits give 2 bytes.
				desc.mBytesPerFrame = desc.mBitsPerChannel / 8;
				desc.mBytesPerPacket = desc.mBytesPerFrame;
				desc.mChannelsPerFrame = 1;
			} else
			if (sampleFormat == SampleFormat.FLOAT) {
				// 9 = float (1) + packed (8), interleaved.
				desc.mFormatFlags = 9;
			} else if (sampleFormat == SampleFormat.FLOAT_P) {
				// 41 = float (1) + packed (8) + non-interleaved (32); the frame is fixed at 4
				// bytes for one float sample, whatever bits per channel were chosen earlier.
				desc.mFormatFlags = 41;
				desc.mBytesPerFrame = 4;
				desc.mBytesPerPacket = 4;
				desc.mChannelsPerFrame = 1;
			} else {
				desc.mFormatFlags = 8;
				desc.mFormatFlags = 12;
			}
			desc.mFormatID = AudioFormatId.LINEAR_PCM;
			// Linear PCM here uses one frame per packet in every case.
			desc.mFramesPerPacket = 1;
			desc.mReserved = 0;
			desc.mSampleRate = audioStream.getSampleRate();
			desc.write();
			return desc;
		}
	}
	
	/**
	 * Only frames per packet and sample format are copied into the builder; for a non-PCM
	 * description the sample format set is null.
	 */
	public static AudioStreamBuilder toSampleTime(AudioStreamBasicDescription desc) {
		final AudioStreamBuilder builder = new AudioStreamBuilder();
		builder.setNumFramesPerPacket(desc.mFramesPerPacket);
		builder.setSampleFormat(toSampleFormat(desc));
		return builder;
	}
	
	/**
	 * Reverses the PCM branch of toAudioDescription from bit depth and flags: flags 12 with 16
	 * bits give SIGNED_16_BIT, and flags 41 with 32 bits give FLOAT_P.
	 */
	public static SampleFormat toSampleFormat(AudioStreamBasicDescription desc) {
		if (desc.mFormatID != AudioFormatId.LINEAR_PCM) {
			return null;
		}
		switch (desc.mBitsPerChannel) {
		case 8:
			// 0x20 is the non-interleaved flag (32), which selects the planar variant.
			if ((desc.mFormatFlags & 0x20) == 0x20) {
				return SampleFormat.UNSIGNED_8_BIT_P;
			}
			return SampleFormat.UNSIGNED_8_BIT;
		case 16:
			if ((desc.mFormatFlags & 0x20) == 0x20) {
				return SampleFormat.SIGNED_16_BIT_P;
			}
			return SampleFormat.SIGNED_16_BIT;
		// 24 and 32 bits both map to the 32-bit formats, and without the signed integer flag (4)
		// the samples count as float, so flags 12 at 24 bits give SIGNED_32_BIT.
		case 24:
		case 32:
			if ((desc.mFormatFlags & 0x20) == 0x20) {
				if ((desc.mFormatFlags & 4) == 4) {
					return SampleFormat.SIGNED_32_BIT_P;
				}
				return SampleFormat.FLOAT_P;
			} else {
				if ((desc.mFormatFlags & 4) == 4) {
					return SampleFormat.SIGNED_32_BIT;
				}
				return SampleFormat.FLOAT;
			}
		default:
			throw new IllegalArgumentException("unsupported bits per channel " + desc.mBitsPerChannel);
		}
	}
	
	/**
	 * Compares by identity against the ChannelLayouts constants and returns a layout described
	 * only by its tag, with no bitmap and no channel descriptions; SURROUND_5_1 and SIDE_5_1
	 * receive the same tag.
	 */
	public static AudioChannelLayout toChannelLayout(ChannelLayout channelLayout) {
		if (channelLayout == ChannelLayouts.MONO_1_0) {
			AudioChannelLayout audioLayout = new AudioChannelLayout();
			audioLayout.mChannelBitmap = 0;
			audioLayout.mNumberChannelDescriptions = 0;
			audioLayout.mChannelLayoutTag = 6553601;
			audioLayout.write();
			return audioLayout;
		} else if (channelLayout == ChannelLayouts.STEREO_2_0) {
			AudioChannelLayout audioLayout = new AudioChannelLayout();
			audioLayout.mChannelBitmap = 0;
			audioLayout.mNumberChannelDescriptions = 0;
			audioLayout.mChannelLayoutTag = 6619138;
			audioLayout.write();
			return audioLayout;
		} else if (channelLayout == ChannelLayouts.SURROUND_5_1) {
			AudioChannelLayout audioLayout = new AudioChannelLayout();
			audioLayout.mChannelBitmap = 0;
			audioLayout.mNumberChannelDescriptions = 0;
			audioLayout.mChannelLayoutTag = 8126470;
			audioLayout.write();
			return audioLayout;
		} else if (channelLayout == ChannelLayouts.SIDE_5_1) {
			AudioChannelLayout audioLayout = new AudioChannelLayout();
			audioLayout.mChannelBitmap = 0;
			audioLayout.mNumberChannelDescriptions = 0;
			audioLayout.mChannelLayoutTag = 8126470;
			audioLayout.write();
			return audioLayout;
		}
		throw new IllegalArgumentException("unsupported audio channel layout " + channelLayout);
	}
	
	/**
	 * 24-bit PCM and AC-3 are not mapped and throw.
	 */
	public static Codec2 toAudioCodec(AudioStreamBasicDescription desc) {
		// lpcm
		if (desc.mFormatID == AudioFormatId.LINEAR_PCM) {
			// A 24-bit or other unmatched depth breaks out to the AAC test, which fails for PCM,
			// and so reaches the throw.
			switch (desc.mBitsPerChannel) {
			case 8:
				return StreamCodec.PCM_8;
			case 16:
				return StreamCodec.PCM_16;
			case 32:
				return StreamCodec.PCM_32;
			default:
				break;
			}
		}
		if (desc.mFormatID == AudioFormatId.MPEG4_AAC) {
			return Codec2.AAC;
		}
		// The message shows the format ID both as a number and as its four-character code.
		throw new IllegalArgumentException("unsupported format type " + desc.mFormatID + " " + FourCC.toFourCcString(desc.mFormatID));
	}
	
}
