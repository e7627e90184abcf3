/*
 * Holds host, port, credentials and a prefix as JavaFX string properties, on top of the path
 * mappings from MappedSettings. The port and prefix getters fall back to defaults when the raw
 * value is null or empty, while the property accessors return the raw values. Because getPort
 * never returns an empty string, validity in practice depends only on the host being non-empty.
 */
package de.lanteno.mediatool.integration;

import com.google.common.base.Strings;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class TelestreamSettings extends MappedSettings {

    private final String DEFAULT_PORT = "8676";
    private final String DEFAULT_PREFIX = "VMM:";

    private final StringProperty host = new SimpleStringProperty();
    private final StringProperty port = new SimpleStringProperty();
    private final StringProperty username = new SimpleStringProperty();
    private final StringProperty password = new SimpleStringProperty();
    private final StringProperty prefix = new SimpleStringProperty();

    TelestreamSettings() {
        // Registered in the constructor so the binding exists before IntegrationDialog reads it;
        // listing port as a dependency makes it re-evaluate on port changes too.
        setValidBinding(Bindings.createBooleanBinding(() -> !Strings.isNullOrEmpty(getHost()) && !Strings.isNullOrEmpty(getPort()), host, port));
    }

    String getHost() {
        return host.get();
    }

    void setHost(String host) {
        this.host.set(host);
    }

    StringProperty hostProperty() {
        return host;
    }

    String getPort() {
        // A null or empty raw port reads as DEFAULT_PORT, while portProperty keeps the raw value,
        // so a bound field can show empty while this returns the default.
        return Strings.isNullOrEmpty(port.get()) ? DEFAULT_PORT : port.get();
    }

    void setPort(String port) {
        this.port.set(port);
    }

    StringProperty portProperty() {
        return port;
    }

    String getDefaultPort() {
        return DEFAULT_PORT;
    }

    void setUsername(String username) {
        this.username.set(username);
    }

    String getUsername() {
        return username.get();
    }

    StringProperty usernameProperty() {
        return username;
    }

    void setPassword(String password) {
        this.password.set(password);
    }

    String getPassword() {
        return password.get();
    }

    StringProperty passwordProperty() {
        return password;
    }

    String getPrefix() {
        // Same fallback as getPort: an empty prefix reads as DEFAULT_PREFIX, while prefixProperty
        // still holds the raw value.
        return Strings.isNullOrEmpty(prefix.get()) ? DEFAULT_PREFIX : prefix.get();
    }

    void setPrefix(String prefix) {
        this.prefix.set(prefix);
    }

    StringProperty prefixProperty() {
        return prefix;
    }
}
