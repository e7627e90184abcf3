/*
 * Declares an AVPipeline2 element type whose settings are reached through Attribute2 handles, plus
 * a list of per-stream StreamConfig entries. Callers read and set values through the returned
 * attributes rather than through setters. StreamConfig is an attribute context whose attributes
 * are each created bound to the config itself. Its media type is required and its other values are
 * optional.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.AbstractAttributeContext;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.content.OutputSink;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface StreamSettings extends AVPipeline2  {

    Attribute2<Boolean> getInterleave();
    Attribute2<Boolean> getUseFastStart();
    Attribute2<OutputSink> getOutput();
    Attribute2<Boolean> getCollectStatistics();
    /**
     * Unlike most getters here, this returns a plain list of MuxerElement.PacketTiming rather than
     * an attribute.
     */
    List<MuxerElement.PacketTiming> getStreams();
    String getName3();
    Attribute2<OutputSink.OpenOption> getWriteOption();
    Attribute2<MediaOption> getMuxer();
    Attribute2<Timecode> getTimecode();
    Attribute2<Date> getCreationTime();
    Attribute2<String> getReelName();
    Attribute2<String> getXmpData();
    /**
     * Per-stream settings, where each list entry is a StreamConfig attribute context.
     */
    Attribute2<List<StreamConfig>> getStreamConfigs();

    /**
     * Attribute context for one output stream; every attribute is registered with this instance as
     * its owner.
     */
    public static class StreamConfig extends AbstractAttributeContext {

        private final Attribute2<MediaType> mediaType;
        private final Attribute2<Map<String, String>> options;
        private final Attribute2<FourCC> fourCC;
        private final Attribute2<Long> nominalBitrate;
        private final Attribute2<TimeBase> timeBase;
        private final Attribute2<Integer> depth;
        private final Attribute2<URI> uri;

        public StreamConfig(MediaType mediaType, URI uri) {
            // A null media type fails here with NullPointerException, while uri is not checked and
            // may be null.
            Preconditions.checkNotNull(mediaType);
            // mediaType and options are created with the flag argument true, and the remaining
            // attributes with false.
            this.mediaType = Attributes2.create("mediaType", mediaType, true, MediaType.class, this);
            //use linked hash for predictable order
            this.options = Attributes2.create("options", new LinkedHashMap<String, String>(), true, Map.class, this);
            this.uri = Attributes2.create("uri", uri, false, URI.class, this);
            // fourCC, nominalBitrate, timeBase and depth start out with a null value.
            this.fourCC = Attributes2.create("fourCC", null, false, FourCC.class, this);
            this.nominalBitrate = Attributes2.create("nominalBitrate", null, false, Long.class, this);
            this.timeBase = Attributes2.create("timeBase", null, false, TimeBase.class, this);
            this.depth = Attributes2.create("depth", null, false, Integer.class, this);
        }

        public Attribute2<MediaType> getMediaType() {
            return mediaType;
        }

        /**
         * The map starts empty and, because it is a LinkedHashMap, iterates options in insertion
         * order until the value is replaced.
         */
        public Attribute2<Map<String, String>> getOptions() {
            return options;
        }

        public Attribute2<FourCC> getFourCC() {
            return fourCC;
        }

        public Attribute2<Long> getNominalBitrate() {
            return nominalBitrate;
        }

        public Attribute2<TimeBase> getTimeBase() {
            return timeBase;
        }

        public Attribute2<Integer> getDepth() {
            return depth;
        }

        public Attribute2<URI> getUri() {
            return uri;
        }

        @Override
        public String toString() {
            // depth is the one attribute left out of this text.
            return "StreamConfig [mediaType=" + mediaType.getValue() + ", fourCC=" + fourCC.getValue() + ", options=" + options.getValue() + ", nominalBitrate=" + nominalBitrate.getValue() + ", timeBase=" + timeBase.getValue() + ", uri=" + uri.getValue() + "]";
        }

    }
}
