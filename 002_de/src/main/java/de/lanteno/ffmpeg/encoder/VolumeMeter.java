/*
 * Audio pipeline element that pulls each buffer from upstream and passes it on unchanged. For
 * tracks matched by the filter host's predicate, it reports every sample's raw value and decibel
 * level to the registered listener. Signed 16-bit samples are measured against Short.MAX_VALUE and
 * float samples against 1.0. A matched track with any other media type or sample format throws
 * IllegalStateException.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Measures the level of every audio sample in signed 16 bit or float format and reports it to the
 * callback.
 */
public class VolumeMeter extends AbstractAVElement {

    /**
     * Notified for every single sample transported by the audio stream.
     */
    private final Attribute2<VolumeListener> callbacks = AttributeFactory.create("callback", null, false,
            VolumeListener.class, this);


    @Override
    protected MediaBuffer produceBuffer() {
        // Each call consumes exactly one upstream buffer and returns that same buffer.
        final MediaBuffer nextBuffer = findUpstream().nextBuffer();
        final MediaTrack mediaTrack = nextBuffer.get(MediaTrack.class);
        if (!getFilterHost().getPredicate().apply(mediaTrack)) {
            // A track the predicate rejects skips measuring and is returned untouched.
            return nextBuffer;
        } else {
            if (nextBuffer.getMediaType() == MediaType.AUDIO) {
                SampleFormat sampleFormat = ((AudioTrack) nextBuffer.get(MediaTrack.class)).getSampleFormat();
                switch (sampleFormat) {
                    case SIGNED_16_BIT:
                        measureShort(nextBuffer);
                        break;
                    case FLOAT:
                        measureFloat(nextBuffer);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported sample format " + sampleFormat);
                }
            } else {
                throw new IllegalStateException("Unsupported type " + nextBuffer.getMediaType());
            }
            return nextBuffer;
        }
    }

    private void measureShort(MediaBuffer nextBuffer) {
        final ByteBuffer buffer = nextBuffer.getBuffer(0);
        // The view starts at the byte buffer's current position and uses its byte order;
        // sampleIndex counts every 16-bit value in the first plane.
        final ShortBuffer shortBuffer = buffer.asShortBuffer();
        final int size = shortBuffer.limit();
        for (int i = 0; i < size; i++) {
            final short current = shortBuffer.get(i);
            // E.g. 32767 gives 0 dB, 16384 gives about -6.02 dB, and 0 gives negative infinity.
            final double dB = 20 * Math.log10(Math.abs(current / (double) Short.MAX_VALUE));
            callbacks.getValue().onSample(nextBuffer, i, current, dB);
        }
        // Rewinds the byte buffer to its start before it is passed downstream.
        buffer.position(0);
    }

    private void measureFloat(MediaBuffer nextBuffer) {
        final ByteBuffer buffer = nextBuffer.getBuffer(0);
        final FloatBuffer shortBuffer = buffer.asFloatBuffer();
        final int size = shortBuffer.limit();
        for (int i = 0; i < size; i++) {
            final float current = shortBuffer.get(i);
            // Full scale here is 1.0: 0.5 gives about -6.02 dB, 0 gives negative infinity, and
            // values above 1.0 give positive dB.
            final double dB = 20 * Math.log10(Math.abs((double) current));
            callbacks.getValue().onSample(nextBuffer, i, current, dB);
        }
        buffer.position(0);
    }


    public Attribute2<VolumeListener> getCallbacks() {
        return callbacks;
    }
}
