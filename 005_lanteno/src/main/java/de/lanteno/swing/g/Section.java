/*
 * An optionally named, ordered list of groups in a form, with groups appended in call order.
 */
package de.lanteno.swing.g;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class Section {
    private final String name;
    final List<Group> groups = new ArrayList<>();

    Section() {
        this(null);
    }

    Section(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nonnull
    public List<Group> getGroups() {
        return groups;
    }

    public void addGroup(@Nonnull Group group) {
        this.groups.add(group);
    }

    /**
     * A named section with no groups still counts as non-empty.
     */
    public boolean isEmpty() {
        return name == null && groups.isEmpty();
    }
}
