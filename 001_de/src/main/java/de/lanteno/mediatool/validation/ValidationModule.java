/*
 * Configures a component provider that pairs ValidationState with ValidationPanel, and carries the
 * message list and updating flag that are marked for injection. Because the constructor is
 * package-private, code outside this package gets instances from ValidationContextFactory. The
 * setters return this, so a module can be configured in one chained expression.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class ValidationModule extends ComponentProvider<ValidationState, ValidationPanel> {
	@InjectedField private ObservableList<ValidationMessage> messages;
	@InjectedField private ObservableValue<Boolean> updating;

	ValidationModule() {
		super(ValidationState.class, ValidationPanel.class);
	}


	public ObservableValue<Boolean> getUpdating() {
		return updating;
	}

	public ValidationModule setUpdating(ObservableValue<Boolean> updating) {
		this.updating = updating;
		return this;
	}

	public ObservableList<ValidationMessage> getMessages() {
		return messages;
	}

	public ValidationModule setMessages(ObservableList<ValidationMessage> messages) {
		this.messages = messages;
		return this;
	}
}
