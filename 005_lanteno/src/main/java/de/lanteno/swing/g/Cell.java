/*
 * Describes one form cell: the component class, a supplier for the component, its MigLayout
 * constraints, a resize flag and a width hint. The shorter constructors fill in defaults and
 * delegate to the full one.
 */
package de.lanteno.swing.g;

import java.awt.Component;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.miginfocom.layout.CC;

class Cell<T extends Component> {

    private final Class<T> type;
    /**
     * Stored only; nothing in this class calls it.
     */
    private final Supplier<T> supplier;
    private final CC constraints;
    private final boolean resizable;
    /**
     * Holds -1 when the cell is built through either shorter constructor.
     */
    private final int widthHint;

    /**
     * Defaults to not resizable; the next constructor then adds width hint -1.
     */
    Cell(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier, @Nonnull CC constraints) {
        this(type, supplier, constraints, false);
    }

    Cell(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier, @Nonnull CC constraints, final boolean resizable) {
        this(type, supplier, constraints, resizable, -1);
    }

    Cell(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier, @Nonnull CC constraints, final boolean resizable, int widthHint) {
        this.type = type;
        this.supplier = supplier;
        this.constraints = constraints;
        this.resizable = resizable;
        this.widthHint = widthHint;
    }

    @Nonnull
    public Class<T> getType() {
        return type;
    }

    @Nonnull
    public Supplier<T> getSupplier() {
        return supplier;
    }

    @Nonnull
    public CC getConstraints() {
        return constraints;
    }

    public boolean isResizable() {
        return resizable;
    }

    public int getWidthHint() {
        return widthHint;
    }

}
