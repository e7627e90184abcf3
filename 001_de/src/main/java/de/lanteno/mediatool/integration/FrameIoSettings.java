/*
 * Holds four string properties (server address, username, password and client name) that a
 * settings panel can bind to. It derives the inherited validity flag from them, and MappedSettings
 * carries the path mappings alongside.
 */
package de.lanteno.mediatool.integration;

import com.google.common.base.Strings;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Simple UI proxy class for properties of
 * the {@link IntegrationsPanel integrations preferences panel}.
 */
class FrameIoSettings extends MappedSettings {

    /**
     * Archiware server address
     */
    private final StringProperty serverAddress = new SimpleStringProperty();

    /**
     * Archiware username
     */
    private final StringProperty username = new SimpleStringProperty();

    /**
     * Archiware password
     */
    private final StringProperty password = new SimpleStringProperty();

    /**
     * Archiware client name
     */
    private final StringProperty clientName = new SimpleStringProperty();

    /**
     * The binding is valid only when all four values are non-null and non-empty. Listing the four
     * properties as dependencies makes it recompute whenever any of them changes; for example,
     * clearing the password flips it to false.
     */
    FrameIoSettings() {
        this.setValidBinding(Bindings.createBooleanBinding(() ->
                        !Strings.isNullOrEmpty(getServerAddress()) &&
                        !Strings.isNullOrEmpty(getUsername()) &&
                        !Strings.isNullOrEmpty(getPassword()) &&
                        !Strings.isNullOrEmpty(getClientName())
                , new Observable[]{this.serverAddress, this.username, this.password, this.clientName}));
    }

    String getServerAddress() {
        return serverAddress.get();
    }

    /**
     * Sets the server address to the given value as it is.
     */
    void normalizePath(String serverAddress) {
        this.serverAddress.set(serverAddress);
    }

    /**
     * Returns the live property, so a bound control reads and writes the same value that the
     * getter and the validity binding see.
     */
    StringProperty serverAddressProperty() {
        return serverAddress;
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

    void setClientName(String clientName) {
        this.clientName.set(clientName);
    }

    String getClientName() {
        return clientName.get();
    }

    StringProperty clientNameProperty() {
        return clientName;
    }
}
