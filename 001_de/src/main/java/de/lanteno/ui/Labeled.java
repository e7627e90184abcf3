package de.lanteno.ui;

import de.lanteno.base.Named2;

import javafx.beans.property.StringProperty;

/**
 * A named item shown to the user under a label that can be edited through its property.
 */
public interface Labeled extends Named2 {

    @Override
    String getLabel();

    StringProperty getNameProperty();
}
