/*
 * Holds one endpoint's label and password as JavaFX string properties, so a view can bind to them
 * in both directions. Both start as empty strings, and each getter reads the property's current
 * value.
 */
package de.lanteno.mediatool.delivery.endpoint;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EndpointModel {

    private final StringProperty label = new SimpleStringProperty("");

    private final StringProperty password = new SimpleStringProperty("");


    public String getLabel() {
        return label.get();
    }

    public StringProperty labelProperty() {
        return label;
    }

    public String getPassword() {
        return password.get();
    }

    public StringProperty passwordProperty() {
        return password;
    }
}
