/*
 * Converts between the pipeline's audio track descriptions and the native stream and channel
 * layout structures. For AAC and AC3, toAudioStreamDescriptionWithFormat fills in only channel
 * count, frames per packet and sample rate. For linear PCM it derives bit width, frame size and
 * format flags from the sample format. toSampleFormat and toSampleType read such a description
 * back, and toStreamFormat wraps the sample format in an AudioStreamBuilder.
 */
package de.lanteno.media.av.util;

import de.lanteno.apple.frameworks.audiotoolbox.AudioChannelLayout;
import de.lanteno.apple.frameworks.coreaudio.AudioFormatId;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;

public class AudioFormats {

    public static AudioStreamBasicDescription toAudioStreamDescription(AudioTrack audioStream) {
        return toAudioStreamDescriptionWithFormat(audioStream, audioStream.getSampleFormat());
    }

    /**
     * The sampleFormat argument is used in place of the track's own format, which lets a caller
     * describe the same track with another sample layout.
     */
    public static AudioStreamBasicDescription toAudioStreamDescriptionWithFormat(AudioTrack audioStream, SampleFormat sampleFormat) {
        AudioStreamBasicDescription sbd = new AudioStreamBasicDescription();
        
        sbd.clear();
        
        // Compressed formats have no fixed frame size, so the bit and byte sizes stay zero; this
        // branch returns before the write() call made on the PCM path.
        if (audioStream.getAudioCodec() == AudioCodec.AAC) {
            sbd.mBitsPerChannel = 0;
            sbd.mBytesPerFrame = 0;
            sbd.mBytesPerPacket = 0;
            sbd.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
            sbd.mFormatFlags = 0;
            sbd.mFormatID = AudioFormatId.MPEG4_AAC;
            sbd.mFramesPerPacket = audioStream.getFramesPerPacket();
            sbd.mReserved = 0;
            sbd.mSampleRate = audioStream.getSampleRate();
            return sbd;
        }

        if (audioStream.getAudioCodec() == AudioCodec.AC3) {
            sbd.mBitsPerChannel = 0;
            sbd.mBytesPerFrame = 0;
            sbd.mBytesPerPacket = 0;
            sbd.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
            sbd.mFormatFlags = 0;
            sbd.mFormatID = AudioFormatId.AC3;
            sbd.mFramesPerPacket = audioStream.getFramesPerPacket();
            sbd.mReserved = 0;
            sbd.mSampleRate = audioStream.getSampleRate();
            return sbd;
        }

        // A positive bit width from the codec wins over the sample format; for example, a stereo
        // track at 16 bits gives 2 * 16 / 8 = 4 bytes per frame and per packet.
        sbd.mBitsPerChannel = audioStream.getAudioCodec().getBitsPerSample() > 0 ? audioStream.getAudioCodec().getBitsPerSample() : sampleFormat.getBitWidth();
        sbd.mBytesPerFrame = audioStream.getChannelLayout().getChannelCount() * sbd.mBitsPerChannel / 8;
        sbd.mBytesPerPacket = sbd.mBytesPerFrame;
        sbd.mChannelsPerFrame = audioStream.getChannelLayout().getChannelCount();
        // By the flag meanings noted in toSampleFormat, 12 is 8 plus the signed bit 4, and 44 adds
        // the non-interleaved bit 0x20, so toSampleFormat maps these values back to the same
        // formats.
        if ((sampleFormat == SampleFormat.SIGNED_16_BIT)
                || (sampleFormat == SampleFormat.SIGNED_32_BIT)) {
            // packed | signed integer
            sbd.mFormatFlags = 12;
        } else if ((sampleFormat == SampleFormat.SIGNED_16_BIT_P)
                || (sampleFormat == SampleFormat.SIGNED_32_BIT_P)) {
            // packed | signed integer | non-interleaved
            sbd.mFormatFlags = 44;
            // Non-interleaved data holds one channel per buffer, so a frame is one sample, for
            // example 16 / 8 = 2 bytes.
            sbd.mBytesPerFrame = sbd.mBitsPerChannel / 8;
            sbd.mBytesPerPacket = sbd.mBytesPerFrame;
        } else if (sampleFormat == SampleFormat.UNSIGNED_8_BIT) {
            // packed
            sbd.mFormatFlags = 8;
        } else if (sampleFormat == SampleFormat.UNSIGNED_8_BIT_P) {
            // packed | non-interleaved
            sbd.mFormatFlags = 40;
            sbd.mBytesPerFrame = sbd.mBitsPerChannel / 8;
            sbd.mBytesPerPacket = sbd.mBytesPerFrame;
        } else if (sampleFormat == SampleFormat.FLOAT) {
            // packed | float
            sbd.mFormatFlags = 9;
        } else if (sampleFormat == SampleFormat.FLOAT_P) {
            // packed | float | non-interleaved
            sbd.mFormatFlags = 41;
            // Planar float is described per channel: one channel of 4 bytes per frame and per
            // packet, whatever the track's channel count.
            sbd.mBytesPerFrame = 4;
            sbd.mBytesPerPacket = 4;
            sbd.mChannelsPerFrame = 1;
        } else {
            sbd.mFormatFlags = 8;
            sbd.mFormatFlags = 12;
        }
        sbd.mFormatID = AudioFormatId.LINEAR_PCM;
        // PCM is described as one frame per packet, which matches mBytesPerPacket being set equal
        // to mBytesPerFrame above.
        sbd.mFramesPerPacket = 1;
        sbd.mReserved = 0;
        sbd.mSampleRate = audioStream.getSampleRate();
        sbd.write();

        return sbd;
    }

    /**
     * Only frames per packet and sample format are copied, and the sample format is null for any
     * format other than linear PCM.
     */
    public static AudioStreamBuilder toStreamFormat(AudioStreamBasicDescription streamDesc) {
        AudioStreamBuilder fmt = new AudioStreamBuilder();

        fmt.setFramesPerPacket(streamDesc.mFramesPerPacket);
        fmt.setSampleFormat(toSampleFormat(streamDesc));

        return fmt;
    }

    /**
     * Returns null for non-PCM input and throws for bit widths other than 8, 16, 24 or 32.
     */
    public static SampleFormat toSampleFormat(AudioStreamBasicDescription asbd) {
        if (asbd.mFormatID != AudioFormatId.LINEAR_PCM) {
            return null;
        }
        // 0x20: non-interleaved flag, 4: signed integer flag
        switch (asbd.mBitsPerChannel) {
            case 8:
                if ((asbd.mFormatFlags & 0x20) == 0x20) {
                    return SampleFormat.UNSIGNED_8_BIT_P;
                } else {
                    return SampleFormat.UNSIGNED_8_BIT;
                }
            case 16:
                if ((asbd.mFormatFlags & 0x20) == 0x20) {
                    return SampleFormat.SIGNED_16_BIT_P;
                } else {
                    return SampleFormat.SIGNED_16_BIT;
                }
            case 24:
            // Both 24 and 32 bits map to 32-bit formats; without the signed bit 4 the samples are
            // taken as float, for example flags 41 with 32 bits give FLOAT_P.
            case 32:
                if ((asbd.mFormatFlags & 0x20) == 0x20) {
                    if ((asbd.mFormatFlags & 4) == 4) {
                        return SampleFormat.SIGNED_32_BIT_P;
                    } else {
                        return SampleFormat.FLOAT_P;
                    }
                } else {
                    if ((asbd.mFormatFlags & 4) == 4) {
                        return SampleFormat.SIGNED_32_BIT;
                    } else {
                        return SampleFormat.FLOAT;
                    }
                }
            default:
                throw new IllegalArgumentException("unsupported bits per channel " + asbd.mBitsPerChannel);
        }
    }

    /**
     * Only MONO, STEREO and the two 5.1 layouts are handled; any other layout, including null,
     * throws IllegalArgumentException.
     */
    public static AudioChannelLayout toChannelLayout(ChannelLayout layout) {
        if (layout == ChannelLayout.MONO) {
            AudioChannelLayout chanLayout = new AudioChannelLayout();
            
            chanLayout.mChannelBitmap = 0;
            chanLayout.mNumberChannelDescriptions = 0;
            chanLayout.mChannelLayoutTag = 6553601;
            chanLayout.write();

            return chanLayout;
        } else if (layout == ChannelLayout.STEREO) {
            AudioChannelLayout chanLayout = new AudioChannelLayout();
            
            chanLayout.mChannelBitmap = 0;
            chanLayout.mNumberChannelDescriptions = 0;
            chanLayout.mChannelLayoutTag = 6619138;
            chanLayout.write();

            return chanLayout;
        } else if (layout == ChannelLayout.SURROUND_5_1) {
            AudioChannelLayout chanLayout = new AudioChannelLayout();
            
            chanLayout.mChannelBitmap = 0;
            chanLayout.mNumberChannelDescriptions = 0;
            chanLayout.mChannelLayoutTag = 8126470;
            chanLayout.write();

            return chanLayout;
        } else if (layout == ChannelLayout.SURROUND_5_1_BACK) {
            AudioChannelLayout chanLayout = new AudioChannelLayout();

            chanLayout.mChannelBitmap = 0;
            chanLayout.mNumberChannelDescriptions = 0;
            // Uses the same tag as SURROUND_5_1, so both 5.1 variants yield identical native
            // layouts.
            chanLayout.mChannelLayoutTag = 8126470;
            chanLayout.write();

            return chanLayout;
        }
        throw new IllegalArgumentException("unsupported audio channel layout " + layout);
    }

    /**
     * PCM at 8, 16 or 32 bits and AAC are recognized; other PCM widths fall out of the switch and,
     * like AC3, reach the exception below.
     */
    public static Codec toSampleType(AudioStreamBasicDescription streamDesc) {
        if (streamDesc.mFormatID == AudioFormatId.LINEAR_PCM) {
            switch (streamDesc.mBitsPerChannel) {
                case 8:
                    return Codec.PCM_8;
                case 16:
                    return Codec.PCM_16;
                case 32:
                    return Codec.PCM_32;
                default:
                    break;
            }
        }

        if (streamDesc.mFormatID == AudioFormatId.MPEG4_AAC) {
            return Codec.AAC;
        }

        // The message shows the format id both as a number and as four-character text.
        throw new IllegalArgumentException("unsupported format type " + streamDesc.mFormatID + " "+ FourCC.toText(streamDesc.mFormatID));
    }
}
