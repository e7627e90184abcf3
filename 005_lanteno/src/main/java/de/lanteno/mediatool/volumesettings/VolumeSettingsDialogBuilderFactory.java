package de.lanteno.mediatool.volumesettings;

import de.lanteno.swing2.SwingApplication;

import javax.inject.Inject;

/**
 * Factory that creates {@link VolumeSettingsDialogBuilder} instances bound to
 * the current desktop application context.
 */
public class VolumeSettingsDialogBuilderFactory {
    private final SwingApplication application;

    @Inject
    public VolumeSettingsDialogBuilderFactory(SwingApplication application) {
        this.application = application;
    }

    /**
     * Creates a new dialog builder.
     *
     * @return a fresh builder
     */
    public VolumeSettingsDialogBuilder createBuilder() {
        return new VolumeSettingsDialogBuilder(application);
    }

}
