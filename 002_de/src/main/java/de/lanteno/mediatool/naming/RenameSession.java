/*
 * Holds the state of one rename run. The list of mapping results, the validity value and the
 * rename mode are injected. The ready flag starts false, is owned here and is handed out as a
 * writable property.
 */
package de.lanteno.mediatool.naming;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.base.ThrowingRunnable;

public class RenameSession implements ThrowingRunnable {
    private static final Logger logger = LoggerFactory.getLogger(RenameSession.class.getName());

    @Inject
    private ObservableList<MappingResult> entries;

    @Inject
    private ObservableValue<Boolean> valid;

    /**
     * Not injected; it is created false here and returned as a writable property, so other code
     * can change it.
     */
    private Property<Boolean> ready = new SimpleBooleanProperty(false);

    @Inject
    private RenameMode mode;

    @Override
    public void run() {
    }

    /**
     * @return the entries
     */
    public ObservableList<MappingResult> getEntries() {
        return entries;
    }

    /**
     * @return the validProperty
     */
    public ObservableValue<Boolean> getValid() {
        return valid;
    }

    /**
     * @return the readyProperty
     */
    public Property<Boolean> getReady() {
        return ready;
    }

    /**
     * @return the mode
     */
    public RenameMode getMode() {
        return mode;
    }
}
