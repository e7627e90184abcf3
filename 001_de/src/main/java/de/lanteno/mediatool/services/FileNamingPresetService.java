/*
 * Loads file-naming presets after injection: with the CONFIG_OVERRIDE add-on enabled it runs the
 * CustomConfigLoader load, otherwise it takes settings directly from the app storage's data store.
 */
package de.lanteno.mediatool.services;

import de.lanteno.base.ThrowingTask;
import de.lanteno.datastore.AppStorage;
import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.config.CustomConfigLoader;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class FileNamingPresetService extends CustomConfigLoader implements ThrowingTask {

    public static final String PRESETS_KEY = "file-naming-presets";
    private final AppStorage presetSource;
    private final AppStore settings2;

    @Inject
    public FileNamingPresetService(AppStorage appDs, AppStore settings2) {
        super(appDs);
        this.presetSource = appDs;
        this.settings2 = settings2;
    }

    @Override
    @PostConstruct
    public void run() {
        // The flag is read each time run executes, so a later change to it takes effect only on
        // the next run.
        if (settings2.isEnabled(AddonFeature.CONFIG_OVERRIDE)) {
            super.run();
        } else {
            settings = presetSource.getDataStore();
        }
    }

}
