/*
 * Holds six JavaFX string properties for an endpoint form: scheme, host, port, username, password
 * and label. Each starts as an empty string, so getters return "" rather than null until a value
 * is set. EndpointBinding reads the getters to build a request and its URL, and writes the
 * properties when populating from a descriptor.
 */
package de.lanteno.mediatool.delivery;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Form model class that reflects access options of a remote endpoint.
 */
public class EndpointModel {
    private final StringProperty scheme = new SimpleStringProperty("");
    private final StringProperty host = new SimpleStringProperty("");
    private final StringProperty port = new SimpleStringProperty("");
    private final StringProperty username = new SimpleStringProperty("");
    private final StringProperty password = new SimpleStringProperty("");
    private final StringProperty label = new SimpleStringProperty("");

    public StringProperty schemeProperty() {
        return this.scheme;
    }

    public StringProperty hostProperty() {
        return this.host;
    }

    public StringProperty portProperty() {
        return this.port;
    }

    public StringProperty usernameProperty() {
        return this.username;
    }

    public StringProperty passwordProperty() {
        return this.password;
    }

    public String getScheme() {
        return this.scheme.get();
    }

    public String getHost() {
        return this.host.get();
    }

    public String getPort() {
        return this.port.get();
    }

    public String getUsername() {
        return this.username.get();
    }

    public String getPassword() {
        return this.password.get();
    }

    public String getLabel() {
        return this.label.get();
    }

    public StringProperty labelProperty() {
        return this.label;
    }
}
