/*
 * Holds the editable path and label of a local file endpoint as JavaFX string properties, both
 * starting empty, so the form and the controller share one set of values.
 */
package de.lanteno.mediatool.endpoint2;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LocalFileEndpointModel {
    private final StringProperty path = new SimpleStringProperty("");
    private final StringProperty label = new SimpleStringProperty("");

    public String getPath() {
        return path.get();
    }

    public StringProperty pathProperty() {
        return path;
    }

    public String getLabel() {
        return label.get();
    }

    public StringProperty labelProperty() {
        return label;
    }
}
