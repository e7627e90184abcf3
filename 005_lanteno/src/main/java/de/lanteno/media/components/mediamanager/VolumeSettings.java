/*
 * Holds a volume's three settings, technical-metadata storage policy, index policy and
 * filesystem-events flag, each as a SettingValue whose default comes from the constructor. The
 * plain setters set or clear the override. The From setters record a pending value together with
 * the Directory it came from. The string constants name a settings file, its root XML element and
 * the key for each setting.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.resource.Directory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VolumeSettings {

    static final String FILE_NAME = "volume-settings.xml";

    static final String ROOT_ELEMENT = "volume-settings";

    static final String TECHNICAL_METADATA_POLICY_KEY = "technical-metadata-storage-policy";

    static final String INDEX_POLICY_KEY = "index-policy";

    static final String HAS_FILESYSTEM_EVENTS_KEY = "has-filesystem-events";

    private final SettingValue<StoragePolicy> storagePolicy;

    private final SettingValue<IndexPolicy> indexPolicy;

    private final SettingValue<Boolean> hasFilesystemEvents;

    public VolumeSettings(
        final @Nonnull StoragePolicy storagePolicy, final @Nonnull IndexPolicy indexPolicy,
        final boolean hasFilesystemEvents) {

        // The two policy defaults are checked here because SettingValue.getEffective must never
        // return null; the boolean default cannot be null.
        Preconditions.checkNotNull(storagePolicy,
            "Default for TechnicalMetadataStoragePolicy cannot be null.");
        Preconditions.checkNotNull(indexPolicy, "Default for IndexPolicy cannot be null.");

        this.storagePolicy = new SettingValue<>(storagePolicy);
        this.indexPolicy = new SettingValue<>(indexPolicy);
        // Autoboxing uses Boolean.valueOf, which returns the shared TRUE or FALSE instance, so the
        // reference comparison in SettingValue.setOverride matches autoboxed values.
        this.hasFilesystemEvents = new SettingValue<>(hasFilesystemEvents);
    }

    @Nonnull
    SettingValue<StoragePolicy> getStoragePolicy() {
        return storagePolicy;
    }

    /**
     * Passing null, or a value equal by reference to the one that would take effect anyway, leaves
     * no override.
     */
    public void setStoragePolicy(final @Nullable StoragePolicy policy) {
        storagePolicy.setOverride(policy);
    }

    public void setStoragePolicyFrom(
        final @Nonnull StoragePolicy policy, final @Nonnull Directory source) {

        storagePolicy.setPending(policy, source);
    }

    @Nonnull
    SettingValue<IndexPolicy> getIndexPolicy() {
        return indexPolicy;
    }

    public void setIndexPolicy(final @Nullable IndexPolicy policy) {
        indexPolicy.setOverride(policy);
    }

    public void setIndexPolicyFrom(
        final @Nonnull IndexPolicy policy, final @Nonnull Directory source) {

        indexPolicy.setPending(policy, source);
    }

    @Nonnull
    SettingValue<Boolean> getHasFilesystemEvents() {
        return hasFilesystemEvents;
    }

    public void setHasFilesystemEvents(final @Nullable Boolean hasFilesystemEvents) {
        this.hasFilesystemEvents.setOverride(hasFilesystemEvents);
    }

    public void setHasFilesystemEventsFrom(
        final @Nonnull Boolean hasFilesystemEvents, @Nonnull Directory source) {

        this.hasFilesystemEvents.setPending(hasFilesystemEvents, source);
    }

    public boolean hasChanges() {

        // Counts only overrides; settings that carry only pending values from a Directory make
        // this return false.
        return getStoragePolicy().hasOverride() || getIndexPolicy().hasOverride() ||
            getHasFilesystemEvents().hasOverride();
    }

    public boolean hasPendingValues() {

        // Tests the pending sources, which setPending always sets together with the value, so this
        // is true when any of the three settings has a pending value.
        return (getStoragePolicy().getSource() != null || getIndexPolicy().getSource() != null) ||
            getHasFilesystemEvents().getSource() != null;
    }

    /**
     * Clears the pending values and sources of all three settings; any overrides stay as they are.
     */
    void clearOverrides() {
        getStoragePolicy().clearPending();
        getIndexPolicy().clearPending();
        getHasFilesystemEvents().clearPending();
    }
}
