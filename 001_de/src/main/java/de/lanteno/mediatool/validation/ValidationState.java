/*
 * Holds the injected message list and updating flag that ValidationPanel reads and listens to. Its
 * run method does nothing, so the state has no setup work of its own.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.base.ThrowingTask;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationState implements ThrowingTask {
	private static final Logger LOG = LoggerFactory.getLogger(ValidationState.class.getName());

	@Inject private ObservableList<ValidationMessage> messages;

	@Inject private ObservableValue<Boolean> updating;

	@Override
	public void run() {
	}

	public ObservableValue<Boolean> getUpdating() {
		return updating;
	}

	public ObservableList<ValidationMessage> getMessages() {
		return messages;
	}
}
