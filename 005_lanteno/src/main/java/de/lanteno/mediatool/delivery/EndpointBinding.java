/*
 * Binds an EndpointModel form to an EndpointRequest in both directions. The ModelBinding
 * constructor calls populate to copy a descriptor's URI parts and username, password and label
 * into the model's properties. build reads the model back into a new request with a URI and
 * parameter map. A live URL string is kept in step with the scheme, host and port properties,
 * using the defaults' scheme when the model's scheme is empty. Subclasses add their own request
 * parameters through addParams.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

import de.lanteno.media.components.endpoints.EndpointDefaults;
import de.lanteno.media.components.endpoints.EndpointRequest;
import de.lanteno.media.components.endpoints.EndpointRequestBuilder;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model-view binding base class to access endpoint descriptors (see {@link EndpointRequest}).
 * The endpoint consists of scheme, host, port, credentials and a label.
 * Extending classes can add further parameters in the {@link EndpointBinding#addParams(Map)} method.
 *
 * @param <T> Sub-class of {@link EndpointModel}.
 */
public class EndpointBinding<T extends EndpointModel> extends ModelBinding<T> {
    private static final Logger LOG = LoggerFactory.getLogger(EndpointBinding.class);

    private final ObservableValue<String> url;

    public EndpointBinding(EndpointDefaults defaults, EndpointRequest descriptor, T model) {
        super(defaults, descriptor, model);
        // The string is scheme, "://", host, then ":" and port only when the port is non-empty. It
        // is recomputed whenever scheme, host or port changes.
        this.url = Bindings.createStringBinding(() -> (Strings.isNullOrEmpty(model.getScheme()) ?
                                defaults.getDefaultScheme() : model.getScheme())
                + "://" + model.getHost()
                + (Strings.isNullOrEmpty(model.getPort()) ? "" : ":" + model.getPort()),
                model.schemeProperty(), model.hostProperty(), model.portProperty());
    }

    @Override
    public EndpointRequest build() {
        Map<String, Object> params = Maps.newHashMap();
        params.put("username", this.model.getUsername());
        params.put("password", this.model.getPassword());
        params.put("label", this.model.getLabel());
        // Runs after the base keys are put, so a subclass can add keys or replace username,
        // password or label.
        this.addParams(params);
        try {
            URIBuilder uribuilder = new URIBuilder()
                    .setScheme((Strings.isNullOrEmpty(this.model.getScheme()) ? defaults.getDefaultScheme() : this.model.getScheme()))
                    .setHost(this.model.getHost());
            String portText = this.model.getPort();
            if (!portText.isEmpty()) {
                try {
                    // A port that does not parse is logged and left out, so the URI is still built
                    // without a port.
                    uribuilder.setPort(Integer.parseInt(portText));
                } catch (NumberFormatException nfe) {
                    LOG.warn("Failed to parse port from input {}", portText, nfe);
                }
            }
            URI uri = uribuilder.build();
            return EndpointRequestBuilder.forDefaults(defaults)
                    .parameters(params)
                    .uri(uri)
                    .build();
        } catch (URISyntaxException ex) {
            LOG.warn("Failed to build endpoint", ex);
            // Callers get null rather than an exception when the URI cannot be built.
            return null;
        }
    }

    public String[] getSchemes() {
        return this.defaults.getSchemes();
    }

    public ObservableValue<String> getUrl() {
        return this.url;
    }

    /**
     * Empty hook that subclasses override to add parameters to the map build sends.
     */
    protected void addParams(Map<String, Object> params) {
    }

    @Override
    protected void populate(T model, EndpointRequest descriptor) {
        URI uri = descriptor.getUri();
        String scheme = uri.getScheme();
        if (scheme != null) {
            model.schemeProperty().setValue(scheme);
        }
        String host = uri.getHost();
        if (host != null) {
            model.hostProperty().setValue(host);
        }
        int port = uri.getPort();
        // URI.getPort returns -1 when the URI has no port, and the model's port text then keeps
        // its current value.
        if (port != -1) {
            model.portProperty().setValue(Integer.toString(port));
        }
        Map<String, Object> params = descriptor.getParameters();
        model.usernameProperty().setValue((String) params.get("username"));
        model.passwordProperty().setValue((String) params.get("password"));
        model.labelProperty().setValue((String) params.get("label"));
    }
}
