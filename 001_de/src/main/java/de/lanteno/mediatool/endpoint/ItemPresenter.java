/*
 * Pairs a controller class with a view class through ComponentProvider, and carries the Protocol
 * and Endpoint that are marked @InjectedField. Both are set through setters that return this, so
 * calls can be chained. The constructor is package-private, so presenters are created inside this
 * package, for example by ItemViewFactory.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class ItemPresenter<C extends ConnectionBinding, V extends ItemPanel> extends ComponentProvider<C, V> {

    @InjectedField
    private Protocol item;

    @InjectedField
    private Endpoint delivery;

    ItemPresenter(Class<C> componentClass, Class<V> valueClass) {
        super(componentClass, valueClass);
    }

    public ItemPresenter setDelivery(Endpoint delivery) {
        this.delivery = delivery;
        return this;
    }

    public ItemPresenter setItem(Protocol item) {
        this.item = item;
        return this;
    }

}
