/*
 * Joins InjectingProvider's build method to JavaFX's Builder interface, so a provider can serve
 * FXMLLoader as a builder.
 */
package de.lanteno.mediatool2;

import javafx.util.Builder;

public abstract class FxBuilder<C, V> extends InjectingProvider<C, V> implements Builder<V> {
    public FxBuilder(Class<C> componentClass, Class<V> valueClass) {
        super(componentClass, valueClass);
    }
}
