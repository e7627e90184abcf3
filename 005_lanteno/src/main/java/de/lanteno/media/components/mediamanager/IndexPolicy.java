/*
 * The two indexing policies a provider or a VolumeSettings value can hold.
 */
package de.lanteno.media.components.mediamanager;

public enum IndexPolicy {

    REINDEX_ON_RESOURCE_EVENTS, MANUAL;
}
