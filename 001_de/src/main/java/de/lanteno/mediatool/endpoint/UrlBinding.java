/*
 * Binds ConnectionSettings to a URL-based Endpoint in both directions. readFrom copies an existing
 * endpoint's URI parts and options into the settings, and buildEndpoint turns the settings back
 * into an Endpoint. A live display URL is kept in step with the scheme, host and port.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.Protocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlBinding<T extends ConnectionSettings> extends ConnectionBinding<T> {
    private static final Logger log = LoggerFactory.getLogger(UrlBinding.class);
    private final ObservableValue<String> url;

    public UrlBinding(Protocol provider, Endpoint endpoint, T config) {
        super(provider, endpoint, config);
        url = Bindings.createStringBinding(
                ()-> (Strings.isNullOrEmpty(config.getScheme()) ? provider.getLabel() : config.getScheme())+"://"+config.getHost()+(Strings.isNullOrEmpty(config.getPort()) ? "" : ":"+config.getPort()),
                config.schemeProperty(),
                config.hostProperty(),
                config.portProperty()
        );
    }

    @Override
    public Endpoint buildEndpoint() {
        Map<String, Object> parms = Maps.newHashMap();
        parms.put("username", config.getUsername());
        parms.put("password", config.getPassword());
        parms.put("label", config.getLabel());
        addExtraParams(parms);
        try {
            URIBuilder b = new URIBuilder().setScheme(Strings.isNullOrEmpty(config.getScheme()) ? provider.getLabel() : config.getScheme()).setHost(config.getHost());
            String portValue = config.getPort();
            // A port that is not a number is logged and left out, and the endpoint is still built
            // without it.
            if(!portValue.isEmpty()) {
                try {
                    int port = Integer.parseInt(portValue);
                    b.setPort(port);
                } catch (NumberFormatException e) {
                    log.warn("Failed to parse port from input {}", portValue, e);
                }
            }
            URI uri = b.build();
            return EndpointBuilder.forProtocol(provider).withOptions(parms).withUri(uri).build();
        } catch (URISyntaxException e) {
            log.warn("Failed to build endpoint", e);
        }
        // Returns null only when URIBuilder rejects the parts, so callers must check for it.
        return null;
    }

    public String[] getSchemes() {
        return provider.getSchemes();
    }

    public ObservableValue<String> getUrl() {
        return url;
    }

    /**
     * Hook that lets subclasses add options before the URI is built; the default adds nothing.
     */
    protected void addExtraParams(Map<String, Object> parms) {

    }

    @Override
    protected void readFrom(T config, Endpoint endpoint) {
        URI baseUri = endpoint.getUri();
        String scheme = baseUri.getScheme();
        if(scheme != null) {
            config.schemeProperty().setValue(scheme);
        }
        String host = baseUri.getHost();
        if(host != null) {
            config.hostProperty().setValue(host);
        }
        int port = baseUri.getPort();
        // -1 means the URI has no port. The port property then keeps its current value, just as
        // the scheme and host do when they are null.
        if(port != -1) {
            config.portProperty().setValue(Integer.toString(port));
        }

        Map<String, Object> parms = endpoint.getOptions();

        // Options that are absent set the properties to null, replacing their empty-string
        // defaults.
        config.usernameProperty().setValue((String) parms.get("username"));
        config.passwordProperty().setValue((String) parms.get("password"));
        config.labelProperty().setValue((String) parms.get("label"));
    }
}
