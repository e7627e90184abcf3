/*
 * Supplies an UploadViewModel and EndpointSettingsDialog pair through ComponentProvider. The
 * endpoint registry, owner window, preselected endpoint and title are @InjectedField values, set
 * through chained setters.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class UploadDialogBuilder extends ComponentProvider<UploadViewModel, EndpointSettingsDialog> {

    @InjectedField
    private EndpointRegistry registry;

    @InjectedField
    private Window owner;

    @InjectedField
    private Endpoint delivery;

    @InjectedField
    private String title;

    /**
     * The registry arrives through the constructor; owner, delivery and title stay null until
     * their setters are called.
     */
    public UploadDialogBuilder(EndpointRegistry registry) {
        super(UploadViewModel.class, EndpointSettingsDialog.class);
        this.registry = registry;
    }

    public UploadDialogBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public UploadDialogBuilder setDelivery(Endpoint delivery) {
        this.delivery = delivery;
        return this;
    }

    public UploadDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
