/*
 * Reports a level for every sample of passing audio buffers to a configured callback and forwards
 * each buffer unchanged. produce pulls the upstream buffer and passes it through untouched when
 * the element's filters reject its stream. Otherwise it picks a reader by sample format. Only
 * signed 16-bit and float samples are measured; other formats and non-audio media throw
 * IllegalStateException.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VolumeDetector extends AVElement {
    private final Attribute2<LevelCallback> callback;

    public VolumeDetector() {
        super();

        callback = AttributeFactory.create("callback", null, false, LevelCallback.class, this);
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer input = findUpstream().getBuffer();
        Stream2 s = input.getMetadata(Stream2.class);
        if (!getFilters().getValue().apply(s)) {
            return input;
        }

        if (input.getMediaType() != MediaType.AUDIO) {
            throw new IllegalStateException("Unsupported type " + input.getMediaType());
        }

        SampleFormat format = ((AudioStream) input.getMetadata(Stream2.class)).getSampleFormat();

        switch (format) {
            case SIGNED_16_BIT:
                measureSignedSamples(input);
                break;

            case FLOAT:
                measureFloatSamples(input);
                break;

            default:
                throw new IllegalStateException("Unsupported sample format " + format);
        }

        return input;
    }

    /**
     * Reads buffer 0 as shorts and converts each sample to decibels relative to Short.MAX_VALUE:
     * 16384 gives about -6.02, and 0 gives negative infinity. The index runs over all samples in
     * that buffer.
     */
    private void measureSignedSamples(MediaBuffer mediaBuffer) {
        ByteBuffer bb = mediaBuffer.getBuffer(0);
        ShortBuffer sb = bb.asShortBuffer();

        for (int i = 0, n = sb.limit(); i < n; i++) {
            short s = sb.get(i);
            double d = 20 * Math.log10(Math.abs(s / (double) Short.MAX_VALUE));
            callback.getValue().onLevel(mediaBuffer, i, s, d);
        }
        bb.position(0);
    }



    /**
     * Float samples use 1.0 as full scale, so 0.5 gives about -6.02 dB and magnitudes above 1.0
     * give positive levels.
     */
    private void measureFloatSamples(MediaBuffer mediaBuffer) {
        ByteBuffer bb = mediaBuffer.getBuffer(0);
        FloatBuffer fb = bb.asFloatBuffer();

        for (int i = 0, n = fb.limit(); i < n; i++) {
            float s = fb.get(i);
            double d = 20 * Math.log10(Math.abs((double) s));
            callback.getValue().onLevel(mediaBuffer, i, s, d);
        }
        bb.position(0);
    }

    public Attribute2<LevelCallback> getCallback() {
        return callback;
    }
}
