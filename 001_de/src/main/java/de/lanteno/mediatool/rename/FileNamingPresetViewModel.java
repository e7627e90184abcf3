/*
 * Holds the same three values the builder carries, the preview items, the enabled state and the
 * rename mode, injected through @Inject, together with a busy flag. Its run method does nothing.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.ThrowingTask;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNamingPresetViewModel implements ThrowingTask
{
    private static final Logger LOG = LoggerFactory.getLogger(FileNamingPresetViewModel.class.getName());

    @Inject
    private ObservableList<PreviewMapping> items;

    @Inject
    private ObservableValue<Boolean> enabled;
    
    @Inject
    private RenameMode context;

    /**
     * Starts as false and changes only through busyProperty, since nothing in this class sets it.
     */
    private Property<Boolean> busy = new SimpleBooleanProperty(false);

    @Override
    public void run() {
    }

    public ObservableList<PreviewMapping> getItems() {
        return items;
    }

    public ObservableValue<Boolean> getEnabled() {
        return enabled;
    }

    public Property<Boolean> busyProperty() {
        return busy;
    }
    
    public RenameMode getContext() {
        return context;
    }
}
