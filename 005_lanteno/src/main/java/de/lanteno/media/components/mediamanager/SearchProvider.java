/*
 * Holds one MediaProvider as a typed wrapper; everything it does comes from ProviderHolder.
 */
package de.lanteno.media.components.mediamanager;

public class SearchProvider extends ProviderHolder {

    SearchProvider(MediaProvider provider) {
        super(provider);
    }
}
