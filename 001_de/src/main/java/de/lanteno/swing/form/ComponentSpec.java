/*
 * Bundles what is needed to create and place one component: its class, a supplier that produces
 * it, its MigLayout constraints, a boolean flag and an int index. All fields are final and are set
 * once by the constructor chain.
 */
package de.lanteno.swing.form;

import java.awt.Component;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.miginfocom.layout.CC;

class ComponentSpec<T extends Component> {
    private final Class<T> type;
    private final Supplier<T> factory;
    /**
     * Held by reference, so getConstraints returns this same CC instance.
     */
    private final CC constraints;
    private final boolean flag;
    private final int index;

    /**
     * The shorter constructors delegate down the chain, filling flag with false and index with -1.
     */
    ComponentSpec(@Nonnull Class<T> type, @Nonnull Supplier<T> factory, @Nonnull CC constraints) {
        this(type, factory, constraints, false);
    }

    ComponentSpec(@Nonnull Class<T> type, @Nonnull Supplier<T> factory, @Nonnull CC constraints, boolean flag) {
        this(type, factory, constraints, flag, -1);
    }

    ComponentSpec(@Nonnull Class<T> type, @Nonnull Supplier<T> factory, @Nonnull CC constraints, boolean flag, int index) {
        this.type = type;
        this.factory = factory;
        this.constraints = constraints;
        this.flag = flag;
        this.index = index;
    }

    @Nonnull
    public Class<T> getType() {
        return type;
    }

    @Nonnull
    public Supplier<T> getFactory() {
        return factory;
    }

    @Nonnull
    public CC getConstraints() {
        return constraints;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getIndex() {
        return index;
    }
}
