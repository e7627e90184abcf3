/*
 * Copies JComponent client-property values onto a model object through setters registered by
 * property name. bind starts listening for property changes and first pushes the component's
 * current non-null client properties for every registered name. After that, each change event
 * whose name has a setter is applied to the model that subclasses obtain from the event's source
 * component.
 */
package de.lanteno.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public abstract class PropertyBinder<T extends JComponent, N> implements PropertyChangeListener {

    /**
     * Keyed by setter name; a later setter with a duplicate name replaces the earlier one.
     */
    private final Map<String, NamedSetter<N>> bindings = new HashMap<>();

    public PropertyBinder(NamedSetter<N>... namedSetters) {
        for (NamedSetter<N> namedSetter : namedSetters) {
            bindings.put(namedSetter.name, namedSetter);
        }
    }

    void applyChange(N model, String propertyName, Object value) {
        NamedSetter<N> namedSetter = bindings.get(propertyName);
        if (namedSetter != null) {
            namedSetter.applyValue(model, value);
        }
    }


    public abstract N getModel(T component);

    public void bind(T component) {
        component.addPropertyChangeListener(this);

        N model = getModel(component);

        // A null model skips the initial sync, and so does a null property value.
        if (model != null) {
            for (String propertyName : bindings.keySet()) {
                Object propValue = component.getClientProperty(propertyName);
                if (propValue != null) {
                    applyChange(model, propertyName, propValue);
                }
            }
        }
    }

    public void unbind(T component) {
        component.removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        @SuppressWarnings("unchecked")
        T uiComponent = (T) evt.getSource();
        N model = getModel(uiComponent);
        if (model != null) {
            applyChange(model, evt.getPropertyName(), evt.getNewValue());
        }
    }
}
