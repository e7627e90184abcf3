/*
 * Holds the rows of a form together with its container and looks up a LabeledComponents group by
 * the group's name or by a component's name. Both lookups scan rows in the order addEntry added
 * them and return the first match.
 */
package de.lanteno.swing.form;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class FormComponents {
    private final Container container;
    private final List<FieldRow> entries = new ArrayList<>();

    public FormComponents(Container container) {
        this.container = container;
    }

    public void addEntry(FieldRow entry) {
        entries.add(entry);
    }

    public Container getContainer() {
        return container;
    }

    /**
     * The cast to the caller's T is unchecked, so a wrong T surfaces only later as a
     * ClassCastException where a component is used. Groups with a null name never match.
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> Optional<LabeledComponents<T>> findByName(@Nonnull String name) {
        for (FieldRow entry : entries) {
            for (LabeledComponents fragment : entry.getItems()) {
                if (name.equals(fragment.getName())) {
                    return Optional.of(fragment);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Matches against Component.getName of the group's own components only; the label is not
     * checked.
     */
    @SuppressWarnings("unchecked")
    public <T extends Component> Optional<LabeledComponents<T>> findByComponentName(@Nonnull String name) {
        for (FieldRow entry : entries) {
            for (LabeledComponents fragment : entry.getItems()) {
                List<Component> comps = fragment.getComponents();
                for (Component comp : comps) {
                    if (name.equals(comp.getName())) {
                        return Optional.of(fragment);
                    }
                }
            }
        }
        return Optional.empty();
    }


}
