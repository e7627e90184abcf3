/*
 * Holds the endpoint form's label and password as JavaFX string properties, each starting empty.
 * Views bind to the properties, and the controller reads plain values through the getters.
 */
package de.lanteno.mediatool.endpoint3;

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
