/*
 * Tags each event from CacheEvents with what was cleared: the whole cache, folders or single
 * items.
 */
package de.lanteno.media.components.cache.events;

@SuppressWarnings("unused")
public enum CacheClearedType {
    CACHE_CLEARED,
    FOLDER_CACHE_CLEARED,
    ITEM_CACHE_CLEARED
}
