/*
 * Holds the editable connection fields as JavaFX string properties, so UI controls and bindings
 * can observe them. The getters return the current property values.
 */
package de.lanteno.mediatool.endpoint;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionSettings {
    /**
     * Every property starts as an empty string rather than null. UrlBinding relies on this when it
     * concatenates the values and calls isEmpty on the port before the user has typed anything.
     */
    private final StringProperty scheme = new SimpleStringProperty("");
    private final StringProperty host = new SimpleStringProperty("");
    private final StringProperty port = new SimpleStringProperty("");
    private final StringProperty username = new SimpleStringProperty("");
    private final StringProperty password = new SimpleStringProperty("");
    private final StringProperty label = new SimpleStringProperty("");

    public StringProperty schemeProperty() {
        return scheme;
    }

    public StringProperty hostProperty() {
        return host;
    }

    public StringProperty portProperty() {
        return port;
    }

    public StringProperty usernameProperty() {
        return username;
    }

    public StringProperty passwordProperty() {
        return password;
    }

    public String getScheme() {
        return scheme.get();
    }

    public String getHost() {
        return host.get();
    }

    public String getPort() {
        return port.get();
    }

    public String getUsername() {
        return username.get();
    }

    public String getPassword() {
        return password.get();
    }

    public String getLabel() {
        return label.get();
    }

    public StringProperty labelProperty() {
        return label;
    }
}
