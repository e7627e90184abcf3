/*
 * Gathers what OffloadingViewModel's constructor takes: the registry, feature store, config loader
 * and application info from OffloadingDialogFactory, plus a source folder and owner window set
 * through chained setters. Each value sits in a field marked InjectedField, and the view model and
 * dialog classes are passed up to ComponentProvider.
 */
package de.lanteno.mediatool.offloading;

import de.lanteno.content.Folder;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class OffloadingDialogBuilder extends ComponentProvider<OffloadingViewModel, OffloadingDialog> {

    @InjectedField
    private final MountPointRegistry mediaManager;

    @InjectedField
    private final AppStore featureFlags;

    @InjectedField
    private final CustomConfigLoader settings;

    @InjectedField
    private Folder source;

    @InjectedField
    private Window owner;

    @InjectedField
    private SwingApplication appInfo;
    final OffloadingDialogFactory factory;

    /**
     * Source and owner stay null until their setters run; the factory reference is kept alongside
     * the services.
     */
    public OffloadingDialogBuilder(OffloadingDialogFactory factory, MountPointRegistry mediaManager, AppStore featureFlags, CustomConfigLoader settings, SwingApplication appInfo) {
        super(OffloadingViewModel.class, OffloadingDialog.class);
        this.factory = factory;
        this.mediaManager = mediaManager;
        this.featureFlags = featureFlags;
        this.settings = settings;
        this.appInfo = appInfo;
    }

    /**
     * Returns this so calls chain, as in factory.create().setSource(folder).setOwner(window).
     */
    public OffloadingDialogBuilder setSource(Folder source) {
        this.source = source;
        return this;
    }

    public OffloadingDialogBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }
}
