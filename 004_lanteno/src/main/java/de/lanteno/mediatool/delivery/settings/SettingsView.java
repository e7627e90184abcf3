package de.lanteno.mediatool.delivery.settings;

import de.lanteno.mediatool.delivery.FormView;

import javax.inject.Inject;

/**
 * The whole form comes from the base view.
 */
public class SettingsView extends FormView<SettingsModel> {

    @Inject
    public SettingsView(SettingsController controller) {
        super(controller);
    }


}
