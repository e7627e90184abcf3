/*
 * Fluent builder that passes a binding class and a panel class to its base class and also carries
 * an endpoint request and endpoint defaults, each set through a chained setter that returns this
 * builder.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointDefaults;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.mvc.ExportDialogBase;
import de.lanteno.mvc.InjectedField;

public class ComponentBuilder<C extends ModelBinding, V extends PresenterPanel> extends ExportDialogBase<C, V> {

    @InjectedField
    private EndpointDefaults item;

    @InjectedField
    private EndpointRequest context;

    /**
     * Package-private; in the code here only ComponentFactory creates instances.
     */
    ComponentBuilder(Class<C> controllerClass, Class<V> viewClass) {
        super(controllerClass, viewClass);
    }

    public ComponentBuilder setContext(EndpointRequest context) {
        this.context = context;
        return this;
    }

    public ComponentBuilder setItem(EndpointDefaults item) {
        this.item = item;
        return this;
    }
}
