package de.lanteno.swing;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Sets.immutableEnumSet;
import static com.google.common.collect.Sets.newHashSet;
import static com.google.common.collect.Sets.union;
import static de.lanteno.swing.ClientProperties.STYLE_CLASS_KEY;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Management of style classes as client properties in {@link JComponent}s.
 * <p>
 * There are no checks for the existence of the corresponding UI painters.
 */
public final class StyleClasses
{

    /**
     * Returns all style classes of the given component.
     *
     * @param component
     *            the component to check.
     * @return the found style classes.
     */
    public static Set<StyleClass> getStyleClasses(final JComponent component) {
        // Fails with NullPointerException on a null component.
        checkNotNull(component);

        return toStyleClassSet(component.getClientProperty(STYLE_CLASS_KEY));
    }

    /**
     * Updates the style classes of the given component with the given styles.
     * <p>
     * The resulting set is stored as the value of the style property.
     *
     * @param component
     *            the component to check.
     * @param styleClasses
     *            the classes to add.
     * @return the updated style class setting.
     */
    public static Set<StyleClass> addStyleClasses(final JComponent component, final StyleClass... styleClasses) {
        Set<StyleClass> currentStyles = getStyleClasses(component);

        // Duplicates collapse, and an empty argument list keeps the current set. The stored value
        // is immutable, so it cannot be altered behind the property. JComponent fires a change
        // only when the new value differs, so adding classes that are already present notifies
        // nobody.
        Set<StyleClass> styles = immutableEnumSet(union(currentStyles, newHashSet(styleClasses)));

        component.putClientProperty(STYLE_CLASS_KEY, styles);

        return styles;
    }

    /**
     * Registers the given consumer for style class changes of the given component and applies the {@link StyleClasses}
     * at creation time.
     *
     * @param component
     *            the component to observe.
     * @param consumer
     *            the receiver of style class change notifications.
     */
    public static void observeStyleClasses(final JComponent component, final Consumer<Set<StyleClass>> consumer) {
        checkNotNull(component);
        checkNotNull(consumer);

        // observe the changes of the style class

        component.addPropertyChangeListener(STYLE_CLASS_KEY,
            (event) -> dispatchStyleClasses(event.getNewValue(), consumer));

        // enforce the current value

        dispatchStyleClasses(component.getClientProperty(STYLE_CLASS_KEY), consumer);
    }

    /**
     * Delivers the defined style classes.
     *
     * @param styleClassValue
     *            the value of the style class property.
     * @param consumer
     *            the consumer of style change events.
     */
    private static void dispatchStyleClasses(final Object styleClassValue, final Consumer<Set<StyleClass>> consumer) {
        consumer.accept(toStyleClassSet(styleClassValue));
    }

    /**
     * Handles the normalization of the given style class value.
     *
     * @param object
     *            the assigned value.
     * @return the derived set of style classes.
     * @throws IllegalArgumentException
     *             when the given object cannot be interpreted as value for the style class property.
     */
    private static Set<StyleClass> toStyleClassSet(final Object object) {
        Set<StyleClass> styleClasses = null;

        // Accepts the three forms the style class property may hold. Anything else throws
        // IllegalArgumentException, also from inside the change listener.
        if (object == null) {
            styleClasses = ImmutableSet.of();
        } else if (object instanceof StyleClass) {
            StyleClass single = (StyleClass) object;

            styleClasses = immutableEnumSet(single);
        } else if (object instanceof Set<?>) {
            styleClasses = (Set<StyleClass>) object;
        } else {
            throw new IllegalArgumentException(
                "Style class property must be a StyleClass, Set<StyleClass> or null.");
        }

        // The result is always an immutable enum set, whatever form the property held.
        return immutableEnumSet(styleClasses);
    }

}
