package de.lanteno.swing;

/**
 * Reacts to changes of one property of a component, on behalf of the component's UI delegate
 * {@code U}. Grouped and installed by {@link PropertyBindings}.
 */
public abstract class PropertyBinding<U> {

    private final String propertyName;

    protected PropertyBinding(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Called with the property's new value after it changed.
     */
    public abstract void propertyChanged(U ui, Object value);
}
