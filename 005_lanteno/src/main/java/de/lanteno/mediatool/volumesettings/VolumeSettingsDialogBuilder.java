/*
 * Carries the application, parent window and selected volume for one dialog. The superclass
 * receives the view model and dialog classes: the view model's constructor takes a Window and a
 * ViewVolume, matching the window and volume fields, and the dialog's takes a Window and that view
 * model. The setters return the builder so the action can chain them before create.
 */
package de.lanteno.mediatool.volumesettings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;
import de.lanteno.mediatool.navigator.ViewVolume;

import java.awt.Window;

/**
 * Builder for {@link VolumeSettingsDialog} that wires the dialog with the
 * application context.
 */
public class VolumeSettingsDialogBuilder extends ComponentProvider<VolumeSettingsViewModel, VolumeSettingsDialog> {

    @InjectedField
    private SwingApplication application;

    @InjectedField
    private Window window;

    @InjectedField
    private ViewVolume volume;

    public VolumeSettingsDialogBuilder(SwingApplication application) {
        super(VolumeSettingsViewModel.class, VolumeSettingsDialog.class);
        this.application = application;
    }

    public VolumeSettingsDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public VolumeSettingsDialogBuilder setVolume(ViewVolume volume) {
        this.volume = volume;
        return this;
    }

}
