/*
 * Pairs a stream scan of a media source with that same source's channel operations. wrap scans
 * every packet through scanStreams and derives the overall range with computeRange, while
 * wrapWithStreams takes an already built stream list, such as one loaded from an index file. Every
 * ChannelSource method forwards to the wrapped source unchanged.
 */
package de.lanteno.ffmpeg.pipeline.demux;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.media.av.time.RationalTime;

import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.List;

public final class IndexedSource extends MediaIndex implements ChannelSource {

    /**
     * The same object handed to the superclass, kept here with its ChannelSource type so the
     * output-side and metadata methods can reach it.
     */
    private final ChannelSource source;

    private IndexedSource(ChannelSource media, RationalTime range, List<StreamIndex> streams) {
        super(media, range, streams);
        this.source = media;
    }

    /**
     * Returns a ready to use {@link IndexedSource}
     */
    public static IndexedSource wrap(ChannelSource media) {
        // Reads the whole input once through a demuxer, so the cost grows with the media size.
        var streams = scanStreams(media);
        return new IndexedSource(media, computeRange(streams), streams);
    }

    /**
     * Skips scanning; the range still comes from the given list, and an empty list yields
     * RationalTime.INVALID.
     */
    public static IndexedSource wrapWithStreams(ChannelSource media, List<StreamIndex> streams) {
        return new IndexedSource(media, computeRange(streams), streams);
    }

    @Override
    public Date getLastModified() {
        return source.getLastModified();
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    @Override
    public MimeType getMimeType() {
        return source.getMimeType();
    }

    @Override
    public URI getUri() {
        return source.getUri();
    }

    @Override
    public URL toUrl(String... parameter) {
        return source.toUrl(parameter);
    }

    @Override
    public <T> T adapt(Class<T> clazz) {
        return source.adapt(clazz);
    }

    @Override
    public OutputStream openStream(OutputSink.OpenOption... options) {
        return source.openStream(options);
    }

    @Override
    public WritableByteChannel openChannel(OutputSink.OpenOption... options) {
        return source.openChannel(options);
    }

}
