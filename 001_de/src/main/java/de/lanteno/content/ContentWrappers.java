/*
 * Attaches metadata providers to an IoSource. A source that is already a ContentWrapper is
 * extended in place and returned as the same object; anything else is wrapped in a new one.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;

import de.lanteno.volume.cache.MetaDataProvider;

import java.util.Arrays;

public class ContentWrappers {
    public static IoSource withProviders(IoSource source, MetaDataProvider... providers) {
        Preconditions.checkNotNull(providers, "Null providers list");
        for (int i = 0; i < providers.length; i++) {
            Preconditions.checkNotNull(providers[i], "Null provider at pos " + i);
        }
        if (source instanceof ContentWrapper) {
            ((ContentWrapper) source).metaDataProviders.addAll(Arrays.asList(providers));
            return source;
        } else {
            return new ContentWrapper(source, providers);
        }
    }
}
