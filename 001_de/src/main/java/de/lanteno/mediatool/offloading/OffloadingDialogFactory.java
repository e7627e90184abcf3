/*
 * Holds the four services received by constructor injection and hands them to a new
 * OffloadingDialogBuilder on each create call, so each dialog is configured through its own
 * builder.
 */
package de.lanteno.mediatool.offloading;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPointRegistry;

import javax.inject.Inject;

public class OffloadingDialogFactory {

    private final MountPointRegistry mediaManager;
    private final AppStore featureFlags;
    private final CustomConfigLoader settings;
    private final SwingApplication appInfo;

    @Inject
    public OffloadingDialogFactory(MountPointRegistry mediaManager, AppStore featureFlags, CustomConfigLoader settings, SwingApplication appInfo) {
        this.mediaManager = mediaManager;
        this.featureFlags = featureFlags;
        this.settings = settings;
        this.appInfo = appInfo;
    }

    /**
     * Returns a fresh builder on every call; source and owner must be set on it separately.
     */
    public OffloadingDialogBuilder create() {
        return new OffloadingDialogBuilder(this, mediaManager, featureFlags, settings, appInfo);
    }
}
