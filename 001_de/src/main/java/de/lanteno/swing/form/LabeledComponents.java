/*
 * Groups components of type T under an optional name and an optional label. The constructor copies
 * the given list.
 */
package de.lanteno.swing.form;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JLabel;

public class LabeledComponents<T extends Component> {
    private final String name;
    private final JLabel label;
    private final List<T> components = new ArrayList<>();

    public LabeledComponents(@Nullable String name, @Nullable JLabel label, @Nonnull List<T> components) {
        this.name = name;
        this.label = label;
        this.components.addAll(components);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public JLabel getLabel() {
        return label;
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<T> getComponents() {
        return components;
    }

    /**
     * Returns the label first, when present, then the components, as an immutable Guava copy.
     * ImmutableList.copyOf throws NullPointerException if any component is null.
     */
    public List<Component> getAllComponents() {
        List<Component> all = new ArrayList<>();
        if (label != null) {
            all.add(label);
        }
        all.addAll(components);
        return ImmutableList.copyOf(all);
    }
}
