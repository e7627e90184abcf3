package de.lanteno.mediatool.delivery.advanced;

import de.lanteno.mediatool.delivery.FormView;

import javax.inject.Inject;

/**
 * The whole form comes from the base view.
 */
public class AdvancedView extends FormView<AdvancedModel> {

    @Inject
    public AdvancedView(AdvancedController controller) {
        super(controller);
    }

}
