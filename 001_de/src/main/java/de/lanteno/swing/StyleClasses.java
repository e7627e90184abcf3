/*
 * Keeps a component's StyleClass tags in a single client property as an immutable enum set. Reads
 * go through toStyleClassSet, which accepts null, a lone StyleClass or a Set, so tags written
 * directly by other code are read the same way. addStyleClasses and removeStyleClasses read the
 * current set, build a new one and write it back. Each write that changes the value reaches the
 * listeners that observeStyleClasses registered.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;

public final class StyleClasses {

    private static final String PROPERTY_NAME = "de.lanteno.ui.styleClass";

    public static Set<StyleClass> getStyleClasses(JComponent component) {
        Preconditions.checkNotNull(component);
        return toStyleClassSet(component.getClientProperty(PROPERTY_NAME));
    }

    public static Set<StyleClass> addStyleClasses(JComponent component, StyleClass... styleClasses) {
        // Union with the current tags: adding INDENT_1 to a component tagged MENU_HEADER stores
        // {INDENT_1, MENU_HEADER}. When the stored value is already an equal set,
        // putClientProperty fires no change event, because equal old and new values are skipped.
        ImmutableSet<StyleClass> newStyles = Sets.immutableEnumSet(
                Sets.union(getStyleClasses(component), Sets.newHashSet(styleClasses)));
        component.putClientProperty(PROPERTY_NAME, newStyles);
        return newStyles;
    }

    public static Set<StyleClass> removeStyleClasses(JComponent component, StyleClass... styleClasses) {
        Set<StyleClass> existingStyles = getStyleClasses(component);
        Set<StyleClass> stylesToRemove = Sets.newHashSet(styleClasses);
        // Removing a tag that is absent leaves the set unchanged.
        Set<StyleClass> newStyles = Sets.newHashSet();
        for (StyleClass existingStyle : existingStyles) {
            if (!stylesToRemove.contains(existingStyle)) {
                newStyles.add(existingStyle);
            }
        }
        ImmutableSet<StyleClass> newImmutableStyles = Sets.immutableEnumSet(newStyles);
        component.putClientProperty(PROPERTY_NAME, newImmutableStyles);
        return newImmutableStyles;
    }

    public static void observeStyleClasses(JComponent component,
                                           Consumer<Set<StyleClass>> styleClassSetConsumer) {
        Preconditions.checkNotNull(component);
        Preconditions.checkNotNull(styleClassSetConsumer);
        // The listener is registered before the current value is dispatched, so the consumer first
        // gets the present tags and then every later change, each as a normalized set.
        component.addPropertyChangeListener(PROPERTY_NAME,
                e -> dispatchStyleClasses(e.getNewValue(), styleClassSetConsumer));
        dispatchStyleClasses(component.getClientProperty(PROPERTY_NAME), styleClassSetConsumer);
    }

    private static void dispatchStyleClasses(Object propertyValue, Consumer<Set<StyleClass>> consumer) {
        consumer.accept(toStyleClassSet(propertyValue));
    }

    private static Set<StyleClass> toStyleClassSet(Object propertyValue) {
        Set<StyleClass> styleClass;
        if (propertyValue == null) {
            styleClass = ImmutableSet.of();
        } else if (propertyValue instanceof StyleClass) {
            styleClass = Sets.immutableEnumSet((StyleClass) propertyValue);
        } else if (propertyValue instanceof Set) {
            @SuppressWarnings("unchecked") Set<StyleClass> styleClassSet = (Set<StyleClass>) propertyValue;
            styleClass = styleClassSet;
        } else {
            // Any other value type under this property key is rejected.
            throw new IllegalArgumentException(
                    "Style class property must be a StyleClass, Set<StyleClass> or null.");
        }
        // Every accepted form is normalized to an immutable enum set, so callers cannot alter the
        // stored tags through the returned set.
        return Sets.immutableEnumSet(styleClass);
    }
}
