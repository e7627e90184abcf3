/*
 * Stores a component's StyleClass values under the client property "de.lanteno.ui.styleClass" and
 * reads them back through toStyleClassSet, which accepts null, one StyleClass or a Set.
 * addStyleClasses and removeStyleClasses read the current set, build a new immutable enum set and
 * write it back whole. onStyleClassChange turns each later value of that property into a set for
 * its consumer.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * The property "de.lanteno.ui.styleClass" may hold null, a single StyleClass or a Set. It is
 * always read back as an immutable enum set.
 */
public final class StyleClassUtils {

    public static Set<StyleClass> getStyleClasses(JComponent component) {
        Preconditions.checkNotNull(component);

        Object obj = component.getClientProperty("de.lanteno.ui.styleClass");

        return toStyleClassSet(obj);
    }

    public static Set<StyleClass> addStyleClasses(JComponent component, StyleClass... styleClasses) {
        Set<StyleClass> currentClasses = getStyleClasses(component);
        // Duplicates collapse in the union, e.g. {LABEL} plus LABEL and FIRST gives {LABEL,
        // FIRST}.
        Set<StyleClass> newClasses = Sets.immutableEnumSet(Sets.union(currentClasses, Sets.newHashSet(styleClasses)));

        component.putClientProperty("de.lanteno.ui.styleClass", newClasses);

        return newClasses;
    }

    public static Set<StyleClass> removeStyleClasses(JComponent component, StyleClass... styleClasses) {
        Set<StyleClass> currentClasses = getStyleClasses(component);
        Set<StyleClass> removeClasses = Sets.newHashSet(styleClasses);
        Set<StyleClass> newClasses = Sets.newHashSet();
        for (StyleClass currentClass : currentClasses) {
            if (!removeClasses.contains(currentClass)) {
                newClasses.add(currentClass);
            }
        }

        ImmutableSet<StyleClass> result = Sets.immutableEnumSet(newClasses);
        component.putClientProperty("de.lanteno.ui.styleClass", result);

        return result;
    }

    /**
     * Registers the listener before delivering the current value, so the consumer gets the initial
     * set and every later change. A property value of another type makes the listener throw
     * IllegalArgumentException.
     */
    public static void onStyleClassChange(final JComponent component, final Consumer<Set<StyleClass>> consumer) {
        Preconditions.checkNotNull(component);
        Preconditions.checkNotNull(consumer);

        component.addPropertyChangeListener("de.lanteno.ui.styleClass", event -> {
            notifyStyleClass(event.getNewValue(), consumer);
        });

        notifyStyleClass(component.getClientProperty("de.lanteno.ui.styleClass"), consumer);
    }

    private static void notifyStyleClass(Object styleClassClientProperty, Consumer<Set<StyleClass>> consumer) {
        consumer.accept(toStyleClassSet(styleClassClientProperty));
    }

    @SuppressWarnings("unchecked")
    private static Set<StyleClass> toStyleClassSet(Object obj) {
        Set<StyleClass> result;
        if (obj == null) {
            result = ImmutableSet.of();
        } else if (obj instanceof StyleClass) {
            result = Sets.immutableEnumSet((StyleClass) obj);
        } else if (obj instanceof Set) {
            result = (Set<StyleClass>) obj;
        } else {
            throw new IllegalArgumentException("Style class property must be a StyleClass, Set<StyleClass> or null.");
        }

        // Copying into an immutable enum set hands callers an unmodifiable set in enum declaration
        // order even when a mutable Set was stored.
        return Sets.immutableEnumSet(result);
    }
}
