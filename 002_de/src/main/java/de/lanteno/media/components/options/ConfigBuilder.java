/*
 * Collects settings about a media input in mutable fields and turns them into an InputAnalysis.
 * Each setter and adder returns the same builder, so calls can be chained. build hands the builder
 * itself to the InputAnalysis constructor, so the fields should be filled before build is called.
 * Scalar numbers start at -1, reference fields start as null, and the collections start empty,
 * except ranges, which stays null until setRanges. The collection getters return the live sets and
 * map, so adding through them changes the builder directly.
 */
package de.lanteno.media.components.options;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.VideoCodec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ConfigBuilder {

    Resolution output;
    FrameRate videoStream;
    /**
     * streams and streamIds are filled together by addStream. Both are hash sets, so duplicates
     * collapse and iteration order is not kept.
     */
    Set<FrameRate> streams = new HashSet<>();
    Set<FrameRate> streamIds = new HashSet<>();
    Set<Integer> trackIds = new HashSet<>();
    /**
     * Null rather than empty until setRanges is called, so readers must handle null.
     */
    List<Pair<Integer, ChannelLayout>> ranges = null;
    int threads = -1;
    AspectRatio codecSettings;
    boolean interlaced;
    boolean progressive;
    VideoCodec encoder;
    AudioCodec container;

    /**
     * Each numeric setting below starts at -1 and keeps it until its setter runs; the builder does
     * no range checks on the values passed in.
     */
    int width = -1;
    int height = -1;
    int bitDepth = -1;
    int gop = -1;
    int quality = -1;
    int qMin = -1;
    int qMax = -1;
    int threadCount = -1;
    long bitrateLimit = -1;
    long maxBitrate = -1;
    /**
     * Insertion-ordered map from a layer codec to its files; addStreamToLayer creates each set the
     * first time its layer is used.
     */
    Map<Codec, Set<RegularFile>> streamsByLayer = new LinkedHashMap<>();
    InterlacingMode interlacingMode;

    Resolution getOutput() {
        return output;
    }

    ConfigBuilder setOutput(Resolution output) {
        this.output = output;
        return this;
    }

    FrameRate getVideoStream() {
        return videoStream;
    }

    ConfigBuilder setVideoStream(FrameRate videoStream) {
        this.videoStream = videoStream;
        return this;
    }

    Set<FrameRate> getStreams() {
        return streams;
    }

    Set<FrameRate> getStreamIds() {
        return streamIds;
    }

    ConfigBuilder addStream(FrameRate stream) {
        this.streams.add(stream);
        // Also records the stream's base, so streamIds holds one entry per distinct base; a null
        // stream throws a NullPointerException here.
        this.streamIds.add(stream.getBase());
        return this;
    }

    Set<Integer> getTrackIds() {
        return trackIds;
    }

    ConfigBuilder addTrackId(int trackId) {
        // Goes through the getter, which returns the live set, so a duplicate id is ignored.
        getTrackIds().add(trackId);
        return this;
    }

    List<Pair<Integer, ChannelLayout>> getRanges() {
        return ranges;
    }

    ConfigBuilder setRanges(List<Pair<Integer, ChannelLayout>> ranges) {
        this.ranges = ranges;
        return this;
    }

    int getThreads() {
        return threads;
    }

    ConfigBuilder setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    AspectRatio getCodecSettings() {
        return codecSettings;
    }

    ConfigBuilder setCodecSettings(AspectRatio codecSettings) {
        this.codecSettings = codecSettings;
        return this;
    }

    boolean isInterlaced() {
        return interlaced;
    }

    ConfigBuilder setInterlaced(boolean interlaced) {
        this.interlaced = interlaced;
        return this;
    }

    boolean isProgressive() {
        return progressive;
    }

    ConfigBuilder setProgressive(boolean progressive) {
        this.progressive = progressive;
        return this;
    }

    VideoCodec getEncoder() {
        return encoder;
    }

    ConfigBuilder setEncoder(VideoCodec encoder) {
        this.encoder = encoder;
        return this;
    }

    AudioCodec getContainer() {
        return container;
    }

    ConfigBuilder setContainer(AudioCodec container) {
        this.container = container;
        return this;
    }

    int getWidth() {
        return width;
    }

    ConfigBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    int getHeight() {
        return height;
    }

    ConfigBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    int getBitDepth() {
        return bitDepth;
    }

    ConfigBuilder setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
        return this;
    }

    int getGop() {
        return gop;
    }

    ConfigBuilder setGop(int gop) {
        this.gop = gop;
        return this;
    }

    int getQuality() {
        return quality;
    }

    ConfigBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    int getQMin() {
        return qMin;
    }

    ConfigBuilder setQMin(int qMin) {
        this.qMin = qMin;
        return this;
    }

    int getQMax() {
        return qMax;
    }

    ConfigBuilder setQMax(int qMax) {
        this.qMax = qMax;
        return this;
    }

    int getThreadCount() {
        return threadCount;
    }

    ConfigBuilder setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    long getBitrateLimit() {
        return bitrateLimit;
    }

    ConfigBuilder setBitrateLimit(long bitrateLimit) {
        this.bitrateLimit = bitrateLimit;
        return this;
    }

    long getMaxBitrate() {
        return maxBitrate;
    }

    ConfigBuilder setMaxBitrate(long maxBitrate) {
        this.maxBitrate = maxBitrate;
        return this;
    }

    Map<Codec, Set<RegularFile>> getStreamsByLayer() {
        return streamsByLayer;
    }

    ConfigBuilder addStreamToLayer(RegularFile stream, Codec layer) {
        // Creates an insertion-ordered set for a layer seen for the first time, and later calls
        // for that layer reuse it; adding the same file twice has no effect. For example, adding
        // files a, b, a to layer L leaves L mapped to {a, b} in that order.
        if (!streamsByLayer.containsKey(layer)) {
            streamsByLayer.put(layer, new LinkedHashSet<>());
        }
        streamsByLayer.get(layer).add(stream);
        return this;
    }

    InterlacingMode getInterlacingMode() {
        return interlacingMode;
    }

    ConfigBuilder setInterlacingMode(InterlacingMode interlacingMode) {
        this.interlacingMode = interlacingMode;
        return this;
    }

    /**
     * Each call creates a new InputAnalysis from the builder's current state.
     */
    InputAnalysis build() {
        return new InputAnalysis(this);
    }
}
