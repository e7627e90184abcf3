/*
 * Adapts VolumeProviderService to the MetaDataProvider interface, so that an Entry resource can be
 * mapped to the MediaProvider found for the entry's volume.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.resource.Entry;
import de.lanteno.resource.Resource;
import de.lanteno.volume.MetaDataProvider;

import java.util.Collections;
import java.util.List;

class MetadataProviderAdapter implements MetaDataProvider {

    final VolumeProviderService provider;

    MetadataProviderAdapter(final VolumeProviderService provider) {

        this.provider = provider;
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return Collections.singletonList(MediaProvider.class);
    }

    @Override
    public <T> T getMetaData(final Resource r, final Class<T> type) {

        Preconditions.checkArgument(r instanceof Entry,
            "This provider only is only applicable for instances of " + Entry.class.getName());
        // The supported list holds only MediaProvider.class, so any other requested type,
        // including a subtype or supertype, fails here with IllegalArgumentException.
        Preconditions.checkArgument(getSupportedTypes().contains(type),
            "This provider only supports metadata of type " + getSupportedTypes());
        final Entry entry = (Entry) r;
        // Unchecked cast: the result is whatever findResource returns for the entry's volume, and
        // it is returned as the requested type.
        final T result = (T) provider.findResource(entry.getVolume());
        return result;
    }
}
