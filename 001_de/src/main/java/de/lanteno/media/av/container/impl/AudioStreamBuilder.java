/*
 * Collects audio-specific stream properties on top of BaseStreamBuilder. It passes itself to the
 * AudioStreamImpl constructor, which reads the values back through the getters and validates them.
 * build() and fromStream() are routed to buildAudioStream() and fromAudioStream(), so callers
 * working through the base type get audio behaviour. Each build creates a new stream object.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

public class AudioStreamBuilder extends BaseStreamBuilder {

    private int sampleRate;
    private SampleFormat sampleFormat;
    private ChannelLayout channelLayout;
    private int numFramesPerPacket;
    private int bitsPerSample;

    public AudioStream buildAudioStream() {
        return new AudioStreamImpl(this);
    }

    /**
     * Rejects anything that is not an AudioStream, including null, with IllegalArgumentException
     * before any field is touched.
     */
    public AudioStreamBuilder fromAudioStream(Stream2 audioStream) {
        Preconditions.checkArgument(audioStream instanceof AudioStream);
        // Calls super.fromStream directly because this class overrides fromStream to call back
        // into this method, and going through the override would recurse.
        super.fromStream(audioStream);
        AudioStream audio = (AudioStream) audioStream;
        sampleRate = audio.getSampleRate();
        sampleFormat = audio.getSampleFormat();
        channelLayout = audio.getChannelLayout();
        numFramesPerPacket = audio.getNumFramesPerPacket();
        bitsPerSample = audio.getBitsPerSample();
        return this;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public AudioStreamBuilder setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public SampleFormat getSampleFormat() {
        return sampleFormat;
    }

    public AudioStreamBuilder setSampleFormat(SampleFormat sampleFormat) {
        this.sampleFormat = sampleFormat;
        return this;
    }

    public ChannelLayout getChannelLayout() {
        return channelLayout;
    }

    public AudioStreamBuilder setChannelLayout(ChannelLayout channelLayout) {
        this.channelLayout = channelLayout;
        return this;
    }

    public int getNumFramesPerPacket() {
        return numFramesPerPacket;
    }

    public AudioStreamBuilder setNumFramesPerPacket(int numFramesPerPacket) {
        this.numFramesPerPacket = numFramesPerPacket;
        return this;
    }

    public AudioStreamBuilder setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
        return this;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    @Override
    public Stream2 build() {
        return buildAudioStream();
    }

    /**
     * Overridden so that generic copying through the base type also picks up the audio fields.
     */
    @Override
    public BaseStreamBuilder fromStream(Stream2 stream) {
        return fromAudioStream(stream);
    }
}
