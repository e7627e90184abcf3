/*
 * Attaches metadata providers to a ChannelSource by wrapping it. Every channel, stream, attribute
 * and URL call passes straight to the wrapped source, while getMetadata asks the provider list for
 * one whose supported types contain the requested class. Wrapping an existing wrapper appends to
 * its list instead of nesting, so wrap(wrap(s, a), b) gives one wrapper holding providers a and b.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;

import de.lanteno.collect.IterableUtils;
import de.lanteno.content.impl.MetaDataProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

public class ContentWrappers
{
    public static ChannelSource wrap( ChannelSource source, MetaDataProvider... metaDataProviders )
    {
        // Rejects a null array and any null element before anything is stored, and reports the
        // index of the null element.
        Preconditions.checkNotNull ( metaDataProviders, "Null providers list" );
        for ( int i = 0; i < metaDataProviders.length; i++ ) {
            Preconditions.checkNotNull ( metaDataProviders[i], "Null provider at pos " + i );
        }

        if ( source instanceof ContentWrapper ) {
            ContentWrapper contentWrapper = (ContentWrapper) source;
            // Mutates the given wrapper in place, so every holder of that instance sees the new
            // providers.
            contentWrapper.providers.addAll ( Arrays.asList ( metaDataProviders ) );
            return source;
        }
        return new ContentWrapper ( source, metaDataProviders );
    }

    
    static class ContentWrapper implements ChannelSource
    {
        private final ChannelSource content;

        /**
         * Copy-on-write lets wrap append providers while getMetadata iterates over a snapshot of
         * the list.
         */
        private final List<MetaDataProvider> providers = new CopyOnWriteArrayList<MetaDataProvider> ();

        private ContentWrapper(ChannelSource source, MetaDataProvider... providers) {
            this.content = source;
            Collections.addAll(this.providers, providers);
        }

        @Override
        public ReadableByteChannel openReadableChannel()
        {
            return content.openReadableChannel ();
        }
        
        @Override
        public InputStream openInputStream()
        {
            return content.openInputStream ();
        }
        
        @Override
        public WritableByteChannel openWritableChannel( WritableSource.OpenOption... options )
        {
            return content.openWritableChannel ( options );
        }
        
        @Override
        public OutputStream openOutputStream( WritableSource.OpenOption... options )
        {
            return content.openOutputStream ( options );
        }

        /**
         * Lombok rethrows any checked exception from the wrapped source without declaring it.
         */
        @SneakyThrows
        @Override
        public Date getLastModified()
        {
            return content.getLastModified ();
        }

        @SneakyThrows
        @Override
        public long getSize()
        {
            return content.getSize ();
        }

        @SneakyThrows
        @Override
        public MimeType getMimeType()
        {
            return content.getMimeType ();
        }

        @Override
        public URI getUri()
        {
            return content.getUri ();
        }

        @Override
        public URL getUrl( String... parameter )
        {
            return content.getUrl ( parameter );
        }

        private MetaDataProvider findProvider( Class<?> type )
        {
            // A subclass or superclass of a supported type does not match, because contains
            // compares Class objects by equality.
            return IterableUtils.find ( providers, provider -> provider.getSupportedTypes ().contains ( type ) );
        }

        @Override
        public <T> T getMetadata( Class<T> type )
        {
            MetaDataProvider provider = findProvider ( type );
            // A null result means no provider matched, and that case is reported as
            // MetaDataNotFoundException rather than returned.
            if ( provider == null ) {
                throw new MetaDataNotFoundException ( "Metadata of type " + type + " not supported" );
            }
            // Passes the wrapper, not the inner source, so the provider reads attributes through
            // this object.
            return provider.getMetaData ( this, type );
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder ();
            builder.append ( "ContentWrapper [content=" );
            builder.append ( content );
            builder.append ( ", metaDataProviders=" );
            builder.append ( providers );
            builder.append ( "]" );
            return builder.toString ();
        }

    }

}
