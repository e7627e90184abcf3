/*
 * Decorates an IoSource so metadata can be attached to it. Channel, stream, URI and URL calls pass
 * straight to the wrapped source. getLastModified, getSize and getType go through sneaky, so an
 * IOException reaches the caller unchecked and every other exception arrives wrapped in
 * RuntimeException. adaptTo looks up metadata in a provider list that is filled at construction
 * and may be extended later by ContentWrappers.withProviders.
 */
package de.lanteno.content;

import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.collect.IterableUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

class ContentWrapper implements IoSource {
    private final IoSource content;

    /**
     * This list is package-visible so ContentWrappers.withProviders can append to an existing
     * wrapper. Being copy-on-write, it lets findMetadataProvider iterate a snapshot while such
     * appends happen.
     */
    final List<MetaDataProvider> metaDataProviders = new CopyOnWriteArrayList<>();

    ContentWrapper(IoSource content, MetaDataProvider... providers) {
        this.content = content;
        Collections.addAll(metaDataProviders, providers);
    }

    @Override
    public ReadableByteChannel openReadChannel() {
        return content.openReadChannel();
    }

    @Override
    public InputStream openInputStream() {
        return content.openInputStream();
    }

    @Override
    public WritableByteChannel openWriteChannel(WriteOption... options) {
        return content.openWriteChannel(options);
    }

    @Override
    public OutputStream openOutputStream(WriteOption... options) {
        return content.openOutputStream(options);
    }

    @Override
    public Date getLastModified() {
        return sneaky(() -> content.getLastModified());
    }

    @Override
    public long getSize() {
        return sneaky(() -> content.getSize());
    }

    @Override
    public ContentType2 getType() {
        return sneaky(() -> content.getType());
    }

    @Override
    public URI toUri() {
        return content.toUri();
    }

    @Override
    public URL toUrl(String... segmentsToEncode) {
        return content.toUrl(segmentsToEncode);
    }

    private MetaDataProvider findMetadataProvider(Class<?> metadataType) {
        // Returns what IterableUtils.find yields for a provider whose getSupportedTypes contains
        // the requested class; adaptTo treats null as no match.
        return IterableUtils.find(metaDataProviders, provider -> provider.getSupportedTypes().contains(metadataType));
    }

    @Override
    public <T> T adaptTo(Class<T> metadataType) {
        MetaDataProvider provider = findMetadataProvider(metadataType);
        if (provider == null) {
            throw new MetaDataMissingException("Metadata of type " + metadataType + " not supported");
        }
        // The provider receives this wrapper rather than the inner source, so any size or type it
        // reads goes through the sneaky getters.
        return provider.getMetaData(this, metadataType);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ContentWrapper [content=");
        builder.append(content);
        builder.append(", metaDataProviders=");
        builder.append(metaDataProviders);
        builder.append("]");
        return builder.toString();
    }

    // rethrows an IOException unchecked and wraps any other exception
    private static <T> T sneaky(Callable<T> call) {
        try {
            return call.call();
        } catch (IOException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * E is inferred as RuntimeException at each call site and the erased cast checks nothing, so a
     * checked exception leaves undeclared. Returning RuntimeException lets callers write throw
     * sneakyThrow(e), so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
