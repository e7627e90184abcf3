/*
 * Base for two-way binding between an Endpoint and an editable config object of type T, tied to a
 * Protocol.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.Protocol;

public abstract class ConnectionBinding<T> {
    protected T config;
    protected Protocol provider;
    /**
     * readFrom runs inside this constructor, before any subclass constructor body, so subclass
     * fields are not yet set when it runs.
     */
    public ConnectionBinding(Protocol provider, Endpoint endpoint, T config) {
        this.provider = provider;
        this.config = config;
        if(endpoint != null) {
            readFrom(config, endpoint);
        }
    }
    public abstract Endpoint buildEndpoint();
    protected abstract void readFrom(T config, Endpoint endpoint);

    public T getConfig() {
        return config;
    }
}
