package de.lanteno.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The property bindings of a UI delegate {@code U} for components of type {@code C}. One instance
 * can serve every component: install adds a listener to the component that hands each change of a
 * bound property to its binding, together with the component's UI delegate.
 */
public abstract class PropertyBindings<C extends JComponent, U> {

    private final Map<String, PropertyBinding<U>> bindings = new LinkedHashMap<>();

    private final PropertyChangeListener listener = this::propertyChange;

    @SafeVarargs
    protected PropertyBindings(PropertyBinding<U>... bindings) {
        for (PropertyBinding<U> binding : bindings) {
            this.bindings.put(binding.getPropertyName(), binding);
        }
    }

    /**
     * The UI delegate the bindings act on, or null when the component has another one.
     */
    protected abstract U getUI(C component);

    public void install(C component) {
        component.addPropertyChangeListener(listener);
    }

    public void uninstall(C component) {
        component.removePropertyChangeListener(listener);
    }

    @SuppressWarnings("unchecked")
    private void propertyChange(PropertyChangeEvent e) {
        PropertyBinding<U> binding = bindings.get(e.getPropertyName());
        if (binding != null) {
            U ui = getUI((C) e.getSource());
            if (ui != null) {
                binding.propertyChanged(ui, e.getNewValue());
            }
        }
    }
}
