/*
 * Describes one titled group of component specs with optional MigLayout constraints and an
 * optional name. Children start from the constructor arguments and can be appended later.
 */
package de.lanteno.swing.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.miginfocom.layout.CC;

class LayoutGroup {
    private final String name;
    private final String title;
    private final CC constraints;
    private final List<ComponentSpec<?>> children = new ArrayList<>();

    /**
     * The varargs constructors wrap the array with Arrays.asList. The last constructor copies the
     * elements into its own list, so later writes to the caller's array do not reach the group.
     */
    LayoutGroup(@Nullable String title, @Nullable CC constraints, ComponentSpec<?>... children) {
        this(title, constraints, Arrays.asList(children));
    }

    /**
     * Constructors without a name parameter leave the name null.
     */
    LayoutGroup(@Nullable String title, @Nullable CC constraints, List<ComponentSpec<?>> children) {
        this(null, title, constraints, children);
    }

    LayoutGroup(@Nullable String name, @Nullable String title, @Nullable CC constraints, ComponentSpec<?>... children) {
        this(name, title, constraints, Arrays.asList(children));
    }

    LayoutGroup(@Nullable String name, @Nullable String title, @Nullable CC constraints, List<ComponentSpec<?>> children) {
        this.name = name;
        this.title = title;
        this.constraints = constraints;
        this.children.addAll(children);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public CC getConstraints() {
        return constraints;
    }

    /**
     * Returns the internal list itself, so adding through it has the same effect as addChild.
     */
    @Nonnull
    public List<ComponentSpec<?>> getChildren() {
        return children;
    }

    public void addChild(@Nonnull ComponentSpec<?> child) {
        children.add(child);
    }

    public void addChildren(@Nonnull ComponentSpec<?>... children) {
        addChildList(Arrays.asList(children));
    }

    public void addChildList(@Nonnull List<ComponentSpec<?>> children) {
        this.children.addAll(children);
    }

}
