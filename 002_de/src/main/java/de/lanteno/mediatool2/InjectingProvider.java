/*
 * Creates a view together with its component through a new Container2 on every get call. The
 * container first receives a module that binds the fields of the concrete provider subclass and
 * its superclasses that carry ComponentField or Inject. Each is bound by field type, plus its
 * Named value when non-empty, to a supplier that reads the field. The component class itself is
 * then bound. Once both instances are obtained, a component that is a Configurer configures the
 * view, and a Lifecycle component whose view is an AWT Component gets a DisplayableListener. build
 * only delegates to get.
 */
package de.lanteno.mediatool2;

import com.google.common.base.Strings;

import de.lanteno.inject.Binding2;
import de.lanteno.inject.Container2;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InjectingProvider<C,V> implements Provider<V>{

    protected static final Logger log = LoggerFactory.getLogger(InjectingProvider.class);

    private final Class<C> componentClass;
    private final Class<V> valueClass;

    public InjectingProvider(Class<C> componentClass, Class<V> valueClass) {
        this.componentClass = componentClass;
        this.valueClass = valueClass;
    }

    /**
     * Get the desired component
     *
     * @return a new instance of the view
     */
    @Override
    public V get() {
        Container2 injector = createContext();

        // Each call starts from a new container, so this component binding never accumulates
        // across calls.
        injector.addModule(b -> b.bind(componentClass));

        V value = injector.getInstance(valueClass);
        C component = injector.getInstance(componentClass);

        if (component instanceof Configurer) {
            ((Configurer)component).configure(value);
        }

        // Both checks must hold: a Lifecycle component with a non-AWT view, such as a JavaFX node,
        // gets no listener and is never started.
        if (component instanceof Lifecycle && value instanceof Component) {
            DisplayableListener.attach((Lifecycle)component, (Component)value);
        }

        return value;
    }

    /**
     * Javafx builder support
     */
    public V build() {
        return get();
    }

    private Container2 createContext() {
        Container2 injector = new Container2();
        injector.addModule(binder -> {
            // bind component fields
            List<Field> fields = new ArrayList<>();
            // getClass is the concrete subclass, so fields declared in subclasses are found, and
            // the loop climbs up to Object.
            Class clazz = getClass();
            while (clazz != null) {
                fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
                clazz = clazz.getSuperclass();
            }

            for (Field field : fields) {
                if (!field.isAnnotationPresent(ComponentField.class) && !field.isAnnotationPresent(Inject.class)) {
                    continue;
                }

                    field.setAccessible(true);
                    // The field is read inside the supplier, not when the module runs, so its
                    // current value is used whenever the binding is resolved. A failed read is
                    // logged and yields null.
                    Binding2 binding = binder.bind((Class) field.getType(), () -> {
                        Object o = null;
                        try {
                            o = field.get(InjectingProvider.this);
                        } catch (IllegalAccessException e) {
                            log.warn("Couldn't get value of component attribute", e);
                        }
                        return o;
                    });

                String name = null;
                if (field.isAnnotationPresent(Named.class)) {
                    name = field.getAnnotation(Named.class).value();
                }

                if (!Strings.isNullOrEmpty(name)) {
                    binding.named(name);
                }

            }
        });

        return injector;
    }
}
