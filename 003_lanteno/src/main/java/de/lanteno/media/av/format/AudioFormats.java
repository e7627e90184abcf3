/*
 * Converts between the program's audio stream types and Core Audio structures. toDescription fills
 * an AudioStreamBasicDescription from a Picture's codec, channel planes and sample rate plus a
 * sample format. toSampleFormat and toCodec read such a description back, so the PCM flag values
 * written by one are the values the other tests. toFrameFormat wraps toSampleFormat into an
 * AudioStreamBuilder, and toChannelLayout maps four ChannelLayout2 constants to Core Audio layout
 * tags. Every method is static and no state is kept between calls.
 */
package de.lanteno.media.av.format;

import de.lanteno.apple.frameworks.audiotoolbox.AudioChannelLayout;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.builder.AudioStreamBuilder;

public class AudioFormats {
    /**
     * Uses the buffer's own sample format; the overload below lets a caller describe the same
     * buffer with a different one.
     */
    public static AudioStreamBasicDescription toDescription(Picture audioBuffer) {
        return toDescription(audioBuffer, audioBuffer.getSampleFormat());
    }

    /**
     * AAC and AC3 return early as compressed formats, and every other codec is described as linear
     * PCM whose layout comes from sampleFormat. In both cases the channel count is the layout's
     * plane count.
     */
    public static AudioStreamBasicDescription toDescription(Picture audioBuffer, SampleFormat sampleFormat) {
        AudioStreamBasicDescription result = new AudioStreamBasicDescription();
        result.clear();

        if (audioBuffer.getAudioCodec() == AudioCodec.AAC) {
            // Bits and byte sizes stay zero, as Core Audio expects for compressed formats whose
            // packet size varies; only channels, frames per packet and sample rate are carried
            // over.
            result.mBitsPerChannel = 0;
            result.mBytesPerFrame = 0;
            result.mBytesPerPacket = 0;
            result.mChannelsPerFrame = audioBuffer.getChannelLayout().getPlaneCount();
            result.mFormatFlags = 0;
            result.mFormatID = de.lanteno.apple.frameworks.coreaudio.AudioFormatId.MPEG4_AAC;
            result.mFramesPerPacket = audioBuffer.getFramesPerPacket();
            result.mReserved = 0;
            result.mSampleRate = audioBuffer.getSampleRate();
            return result;
        }
        // Same shape as the AAC branch, differing only in the format ID.
        if (audioBuffer.getAudioCodec() == AudioCodec.AC3) {
            result.mBitsPerChannel = 0;
            result.mBytesPerFrame = 0;
            result.mBytesPerPacket = 0;
            result.mChannelsPerFrame = audioBuffer.getChannelLayout().getPlaneCount();
            result.mFormatFlags = 0;
            result.mFormatID = de.lanteno.apple.frameworks.coreaudio.AudioFormatId.AC3;
            result.mFramesPerPacket = audioBuffer.getFramesPerPacket();
            result.mReserved = 0;
            result.mSampleRate = audioBuffer.getSampleRate();
            return result;
        }
        // A positive bit depth from the codec wins over the sample format's. For example, a codec
        // reporting zero with SIGNED_16_BIT gives 16 bits, and two planes then give 2 * 16 / 8 = 4
        // bytes per frame and 4 bytes per packet.
        result.mBitsPerChannel = audioBuffer.getAudioCodec().getBitsPerSample() > 0 ? audioBuffer.getAudioCodec().getBitsPerSample() : sampleFormat.getBitsPerSample();
        result.mBytesPerFrame = audioBuffer.getChannelLayout().getPlaneCount() * result.mBitsPerChannel / 8;
        result.mBytesPerPacket = result.mBytesPerFrame;

        result.mChannelsPerFrame = audioBuffer.getChannelLayout().getPlaneCount();;
        // Flag values follow Core Audio: 1 float, 4 signed integer, 8 packed, 32 non-interleaved.
        // So 12 = 4 + 8, 9 = 1 + 8, 40 = 8 + 32, 41 = 1 + 8 + 32 and 44 = 4 + 8 + 32.
        if (sampleFormat == SampleFormat.SIGNED_16_BIT
                || sampleFormat == SampleFormat.SIGNED_32_BIT) {
            // signed integer, packed
            result.mFormatFlags = 12;
        } else if (sampleFormat == SampleFormat.SIGNED_16_BIT_P
                || sampleFormat == SampleFormat.SIGNED_32_BIT_P) {
            // signed integer, packed, non-interleaved
            result.mFormatFlags = 44;
            // In a non-interleaved layout each buffer holds one channel, so a frame covers a
            // single sample: 16 / 8 = 2 bytes for SIGNED_16_BIT_P instead of the interleaved 4.
            result.mBytesPerFrame = result.mBitsPerChannel / 8;
            result.mBytesPerPacket = result.mBytesPerFrame;
        } else if (sampleFormat == SampleFormat.UNSIGNED_8_BIT) {
            // packed
            result.mFormatFlags = 8;
        } else if (sampleFormat == SampleFormat.UNSIGNED_8_BIT_P) {
            // packed, non-interleaved
            result.mFormatFlags = 40;
            result.mBytesPerFrame = result.mBitsPerChannel / 8;
            result.mBytesPerPacket = result.mBytesPerFrame;
        } else if (sampleFormat == SampleFormat.FLOAT) {
            // float, packed
            result.mFormatFlags = 9;
        } else if (sampleFormat == SampleFormat.FLOAT_P) {
            // float, packed, non-interleaved
            result.mFormatFlags = 41;
            // Planar float is fixed at one 4-byte channel per frame, whatever the plane count.
            result.mBytesPerFrame = 4;
            result.mBytesPerPacket = 4;
            result.mChannelsPerFrame = 1;
        } else {
            result.mFormatFlags = 8;

            result.mFormatFlags = 12;

        }

        result.mFormatID = de.lanteno.apple.frameworks.coreaudio.AudioFormatId.LINEAR_PCM;
        // PCM here always has one frame per packet, which is why bytes per packet were set equal
        // to bytes per frame above.
        result.mFramesPerPacket = 1;
        result.mReserved = 0;
        result.mSampleRate = audioBuffer.getSampleRate();

        result.write();
        return result;
    }

    /**
     * Copies only frames per packet and the sample format; for a non-PCM description the sample
     * format passed on is null.
     */
    public static AudioStreamBuilder toFrameFormat(AudioStreamBasicDescription inAudioDescription) {
        AudioStreamBuilder result = new AudioStreamBuilder();
        result.setFramesPerPacket(inAudioDescription.mFramesPerPacket);
        result.setSampleFormat(toSampleFormat(inAudioDescription));
        return result;
    }

    /**
     * Reads back the flags toDescription writes. For example, at 32 bits flags 41 give FLOAT_P (41
     * & 0x20 = 32, 41 & 4 = 0) and flags 44 give SIGNED_32_BIT_P. At 8 bits the result is unsigned
     * and at 16 bits signed, whatever flag 4 says. Non-PCM input returns null, and an unlisted bit
     * depth throws.
     */
    public static SampleFormat toSampleFormat(AudioStreamBasicDescription inAudioDescription) {
        if (inAudioDescription.mFormatID != de.lanteno.apple.frameworks.coreaudio.AudioFormatId.LINEAR_PCM) {
            return null;
        }
        // flag 0x20: non-interleaved (planar), flag 4: signed integer
        switch (inAudioDescription.mBitsPerChannel) {
            case 8:
                if ((inAudioDescription.mFormatFlags & 0x20) == 32) {
                    return SampleFormat.UNSIGNED_8_BIT_P;
                }
                return SampleFormat.UNSIGNED_8_BIT;
            case 16:
                if ((inAudioDescription.mFormatFlags & 0x20) == 32) {
                    return SampleFormat.SIGNED_16_BIT_P;
                }
                return SampleFormat.SIGNED_16_BIT;
            case 24:
            case 32:
                if ((inAudioDescription.mFormatFlags & 0x20) == 32) {
                    if ((inAudioDescription.mFormatFlags & 4) == 4) {
                        return SampleFormat.SIGNED_32_BIT_P;
                    }
                    return SampleFormat.FLOAT_P;

                }
                if ((inAudioDescription.mFormatFlags & 4) == 4) {
                    return SampleFormat.SIGNED_32_BIT;
                }
                return SampleFormat.FLOAT;
            default:
                throw new IllegalArgumentException("unsupported bits per channel " + inAudioDescription.mBitsPerChannel);
        }
    }


    /**
     * Matches the argument by identity against four ChannelLayout2 constants and returns a layout
     * identified by its tag alone, with no bitmap and no channel descriptions; any other value,
     * including null, reaches the throw.
     */
    public static AudioChannelLayout toChannelLayout(MediaFormat channelLayout) {
        if (channelLayout == ChannelLayout2.MONO_1_0) {
            AudioChannelLayout result = new AudioChannelLayout();
            result.mChannelBitmap = 0;
            result.mNumberChannelDescriptions = 0;
            result.mChannelLayoutTag = 6553601; // mono layout tag
            result.write();
            return result;
        }
        if (channelLayout == ChannelLayout2.STEREO_2_0) {
            AudioChannelLayout result = new AudioChannelLayout();
            result.mChannelBitmap = 0;
            result.mNumberChannelDescriptions = 0;
            result.mChannelLayoutTag = 6619138; // stereo layout tag
            result.write();
            return result;
        }
        if (channelLayout == ChannelLayout2.SURROUND_5_1) {
            AudioChannelLayout result = new AudioChannelLayout();
            result.mChannelBitmap = 0;
            result.mNumberChannelDescriptions = 0;
            result.mChannelLayoutTag = 8126470; // 5.1 layout tag
            result.write();
            return result;
        }
        if (channelLayout == ChannelLayout2.SIDE_5_1) {
            AudioChannelLayout result = new AudioChannelLayout();
            result.mChannelBitmap = 0;
            result.mNumberChannelDescriptions = 0;
            result.mChannelLayoutTag = 8126470; // same 5.1 layout tag as surround
            result.write();
            return result;
        }
        throw new IllegalArgumentException("unsupported audio channel layout " + channelLayout);
    }

    /**
     * PCM is mapped by bit depth alone, ignoring the format flags, so 32-bit float and 32-bit
     * integer both give PCM_32. A PCM description of another depth falls out of the switch, fails
     * the AAC test and throws, as does any other format ID; the message adds the ID's
     * four-character form.
     */
    public static Codec2 toCodec(AudioStreamBasicDescription description) {
        if (description.mFormatID == de.lanteno.apple.frameworks.coreaudio.AudioFormatId.LINEAR_PCM) {
            switch (description.mBitsPerChannel) {
                case 8:
                    return StreamCodec.PCM_8;
                case 16:
                    return StreamCodec.PCM_16;
                case 32:
                    return StreamCodec.PCM_32;
            }
        }
        if (description.mFormatID == de.lanteno.apple.frameworks.coreaudio.AudioFormatId.MPEG4_AAC) {
            return de.lanteno.media.av.Codec2.AAC;
        }
        throw new IllegalArgumentException("unsupported format type " + description.mFormatID + " " + FourCC.fromInt(description.mFormatID));
    }
}
