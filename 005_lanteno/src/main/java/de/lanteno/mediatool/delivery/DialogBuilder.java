/*
 * Fluent builder for the endpoint selection dialog, passing SelectionModel and EndpointDialog to
 * its base class and carrying the endpoint registry, owner window, current endpoint request and
 * title.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointRegistry;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.mvc.ExportDialogBase;
import de.lanteno.mvc.InjectedField;

import java.awt.Window;

public class DialogBuilder extends ExportDialogBase<SelectionModel, EndpointDialog> {

    @InjectedField
    private EndpointRegistry source;

    @InjectedField
    private Window owner;

    @InjectedField
    private EndpointRequest context;

    @InjectedField
    private String title;

    /**
     * The registry is fixed at construction; owner, context and title are optional and set through
     * chained setters that return this builder.
     */
    public DialogBuilder(EndpointRegistry source)
    {
        super(SelectionModel.class, EndpointDialog.class);
        this.source = source;
    }

    public DialogBuilder setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    public DialogBuilder setContext(EndpointRequest context) {
        this.context = context;
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
