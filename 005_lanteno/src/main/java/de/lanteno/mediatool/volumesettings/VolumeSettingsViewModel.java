/*
 * Copies a volume provider's storage policy, index policy and filesystem events flag into
 * observable properties the dialog binds to, and mirrors every property change into one
 * VolumeSettingsConfig. For each setting, a string binding recomputed on every property change
 * tells whether the current value is inherited, the device default or explicitly configured. In
 * the background it asks the provider whether its settings can be written. It then sets writable,
 * clears loading and, when not writable, publishes a warning naming the settings folder.
 */
package de.lanteno.mediatool.volumesettings;

import de.lanteno.content.Folder;

import de.lanteno.file.FileUtils;
import de.lanteno.media.components.mediamanager.FileDisplayNames;
import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.mediamanager.StoragePolicy;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.swing.async.AsyncTasks;

import java.awt.Window;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backing view model for the volume settings dialog. It initializes local
 * JavaFX properties from the {@link VolumeProvider} and captures user edits in
 * {@link VolumeSettingsConfig}.
 */
public class VolumeSettingsViewModel {
    private static Logger logger = LoggerFactory.getLogger(VolumeSettingsViewModel.class);

    private final SimpleObjectProperty<StoragePolicy> technicalMetadataStoragePolicy;
    private final SimpleObjectProperty<IndexPolicy> indexPolicy;
    private final SimpleObjectProperty<Boolean> hasFilesystemEvents;
    private final VolumeSettingsConfig config = new VolumeSettingsConfig();
    private final String providerName;
    /**
     * Starts true so the dialog's overlay shows until the writability check below ends, whether it
     * succeeds or fails.
     */
    private final SimpleBooleanProperty loading = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty writable = new SimpleBooleanProperty();
    private final SimpleStringProperty warningMessage = new SimpleStringProperty();

    private final StringBinding technicalMetadataStatus;
    private final StringBinding indexPolicyStatus;
    private final StringBinding filesystemEventsStatus;

    @Inject
    public VolumeSettingsViewModel(@Nonnull Window window, @Nonnull ViewVolume selectedViewVolume) {
        VolumeProvider provider = selectedViewVolume.getProvider();

        technicalMetadataStoragePolicy = new SimpleObjectProperty<>();
        // The listener is attached before the initial set so that the provider's current value
        // reaches config. A change listener fires only when the value differs, so a null from the
        // provider leaves the config field null.
        technicalMetadataStoragePolicy.addListener((observable, oldValue, newValue) -> {
            config.setTechnicalMetadataStoragePolicy(newValue);
        });
        technicalMetadataStoragePolicy.set(provider.getStoragePolicy());

        indexPolicy = new SimpleObjectProperty<>();
        indexPolicy.addListener((observable, oldValue, newValue) -> {
            config.setIndexPolicy(newValue);
        });
        indexPolicy.set(provider.getIndexPolicy());

        hasFilesystemEvents = new SimpleObjectProperty<>();
        hasFilesystemEvents.addListener((observable, oldValue, newValue) -> {
            config.setHasFilesystemEvents(newValue);
        });
        // Same listener-before-set order as for the two policies above.
        hasFilesystemEvents.set(provider.hasFilesystemEvents());

        providerName = selectedViewVolume.getName();

        // The only dependency is the property, so the status recomputes on each user edit; the
        // provider's override, effective value and root are read again on every recomputation.
        technicalMetadataStatus = Bindings.createStringBinding(
                () -> describeInheritance(
                        technicalMetadataStoragePolicy.get(),
                        provider.getOverrideStoragePolicy(),
                        provider.getEffectiveStoragePolicy(),
                        provider.getLocalRoot()),
                technicalMetadataStoragePolicy);

        indexPolicyStatus = Bindings.createStringBinding(
                () -> describeInheritance(
                        indexPolicy.get(),
                        provider.getOverrideIndexPolicy(),
                        provider.getEffectiveIndexPolicy(),
                        provider.getIndexRoot()),
                indexPolicy);

        filesystemEventsStatus = Bindings.createStringBinding(
                () -> describeInheritance(
                        hasFilesystemEvents.get(),
                        provider.getFilesystemEventsOverride(),
                        Boolean.valueOf(provider.getEffectiveFilesystemEvents()),
                        provider.getFilesystemEventsRoot()),
                hasFilesystemEvents);

        // isSettingsWritable runs asynchronously. An exception becomes false, so the dialog stays
        // read-only and the later stages still run.
        AsyncTasks.runAsync(provider::isSettingsWritable).exceptionally(ex -> {
            logger.error("Error obtaining writable state for volume settings of provider {}.", provider.getName(), ex);
            return false;
        }).thenApply(w -> {
            writable.set(w);
            return w;
        }).thenAccept(w -> {
            loading.set(false);

            if (!w) {
                // The warning shows the absolute path of the folder holding the settings file.
                Folder indexRoot = provider.getSettingsFile().getParent();
                warningMessage.set(Resources.formatText("VolumeSettingsDialog.Labels.Warning.NotWritable", FileUtils.fromResource(indexRoot).getAbsoluteFile()));
            }
        });
    }

    public SimpleBooleanProperty loadingProperty() {
        return loading;
    }

    public SimpleBooleanProperty writableProperty() {
        return writable;
    }

    VolumeSettingsConfig getConfig() {
        return config;
    }

    SimpleObjectProperty<StoragePolicy> technicalMetadataStoragePolicyProperty() {
        return technicalMetadataStoragePolicy;
    }

    SimpleObjectProperty<IndexPolicy> indexPolicyProperty() {
        return indexPolicy;
    }

    SimpleObjectProperty<Boolean> hasFilesystemEventsProperty() {
        return hasFilesystemEvents;
    }

    String getProviderName() {
        return providerName;
    }

    SimpleStringProperty warningMessageProperty() {
        return warningMessage;
    }

    StringBinding getTechnicalMetadataStatus() {
        return technicalMetadataStatus;
    }

    StringBinding getIndexPolicyStatus() {
        return indexPolicyStatus;
    }

    StringBinding getFilesystemEventsStatus() {
        return filesystemEventsStatus;
    }

    /**
     * Builds a localized description used in the dialog comments to make the
     * current setting sources transparent.
     *
     * @param currentValue   the value currently selected by the user
     * @param overrideValue  the inherited value, if any
     * @param effectiveValue the device default value
     * @param inheritedRoot  the directory contributing the inherited value
     * @param <T>            type of the setting
     * @return human readable description of the setting's source
     */
    private <T> String describeInheritance(@Nullable T currentValue, @Nullable T overrideValue, @Nonnull T effectiveValue,
            @Nullable Folder inheritedRoot) {
        // An override is tested first. With override A and current A or null, the result is
        // InheritedFrom with the root's display name. With no override and current equal to the
        // effective value, it is DeviceDefault. With override A but current B, it is Configured
        // even if B equals the effective value. With no override and current differing from the
        // effective value, it is also Configured.
        if (overrideValue != null && (currentValue == null || currentValue.equals(overrideValue))) {
            String rootName = FileDisplayNames.displayName(FileUtils.fromResource(inheritedRoot));
            return Resources.formatText("VolumeSettingsDialog.Labels.InheritedFrom", rootName);
        }

        if (overrideValue == null && (currentValue == null || currentValue.equals(effectiveValue))) {
            return Resources.getText("VolumeSettingsDialog.Labels.DeviceDefault");
        }

        return Resources.getText("VolumeSettingsDialog.Labels.Configured");
    }

}
