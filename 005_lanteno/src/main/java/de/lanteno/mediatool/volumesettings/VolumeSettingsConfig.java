/*
 * Holds the three volume settings the dialog edits. The view model's property listeners write into
 * one shared instance, the dialog returns that instance as its result, and the action reads the
 * getters to call VolumeProvider.setPolicies. Each field starts null until its first set.
 */
package de.lanteno.mediatool.volumesettings;

import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.mediamanager.StoragePolicy;

class VolumeSettingsConfig {
    private StoragePolicy technicalMetadataStoragePolicy;
    private IndexPolicy indexPolicy;
    /**
     * Boxed, so null remains possible until a value is set; toString then prints null.
     */
    private Boolean hasFilesystemEvents;

    StoragePolicy getTechnicalMetadataStoragePolicy() {
        return technicalMetadataStoragePolicy;
    }

    void setTechnicalMetadataStoragePolicy(StoragePolicy technicalMetadataStoragePolicy) {
        this.technicalMetadataStoragePolicy = technicalMetadataStoragePolicy;
    }

    IndexPolicy getIndexPolicy() {
        return indexPolicy;
    }

    void setIndexPolicy(IndexPolicy indexPolicy) {
        this.indexPolicy = indexPolicy;
    }

    Boolean getHasFilesystemEvents() {
        return hasFilesystemEvents;
    }

    void setHasFilesystemEvents(Boolean hasFilesystemEvents) {
        this.hasFilesystemEvents = hasFilesystemEvents;
    }

    /**
     * Feeds the action's debug and error log messages.
     */
    @Override
    public String toString() {
        return "VolumeSettingsConfig{" +
                "technicalMetadataStoragePolicy=" + technicalMetadataStoragePolicy +
                ", indexPolicy=" + indexPolicy +
                ", hasFilesystemEvents=" + hasFilesystemEvents +
                '}';
    }
}
