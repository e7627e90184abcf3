/*
 * A Named2 that also exposes its title as an observable JavaFX string property.
 */
package de.lanteno.mediatool2;

import de.lanteno.base.Named2;

import javafx.beans.property.StringProperty;

public interface TitledComponent extends Named2 {
    StringProperty titleProperty();
}
