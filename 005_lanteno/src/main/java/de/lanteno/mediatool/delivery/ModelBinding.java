package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointDefaults;
import de.lanteno.media.components.endpoints.EndpointRequest;

/**
 * Base class for forms that contain endpoint configurations (see {@link EndpointModel}).
 *
 * @param <T> The form model to initialize. The model is populated from the provided descriptor.
 */
public abstract class ModelBinding<T> {
    protected T model;
    protected EndpointDefaults defaults;

    /**
     * populate runs inside this constructor, before subclass fields are set, so it may use only
     * its arguments and these base fields. A null descriptor leaves the model untouched.
     */
    public ModelBinding(EndpointDefaults defaults, EndpointRequest descriptor, T model) {
        this.defaults = defaults;
        this.model = model;
        if (descriptor != null) {
            this.populate(model, descriptor);
        }
    }

    public abstract EndpointRequest build();

    protected abstract void populate(T model, EndpointRequest descriptor);

    public T getModel() {
        return this.model;
    }
}
