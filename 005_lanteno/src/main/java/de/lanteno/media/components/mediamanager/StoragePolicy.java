/*
 * Storage policy values; VolumeSettings holds one as its technical-metadata setting.
 */
package de.lanteno.media.components.mediamanager;

public enum StoragePolicy {

    LOCAL_CACHE, LP_STORE
}
