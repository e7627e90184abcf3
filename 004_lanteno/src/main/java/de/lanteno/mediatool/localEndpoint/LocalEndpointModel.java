/*
 * Keeps a local endpoint's path and label as JavaFX string properties, both initialised to empty
 * text, for the form to bind and the controller to fill.
 */
package de.lanteno.mediatool.localEndpoint;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LocalEndpointModel {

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
