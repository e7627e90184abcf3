/*
 * Holds one sample row: its label, the supplier that builds its component, and its optional
 * MigLayout constraints.
 */
package de.lanteno.uicatalog;

import java.awt.Component;
import java.util.function.Supplier;

import net.miginfocom.layout.CC;

public class SampleItem {

    private final String label;
    private final Supplier<Component> componentSupplier;
    private final CC constraints;

    public SampleItem(String label, Supplier<Component> componentSupplier, CC constraints) {
        this.label = label;
        this.componentSupplier = componentSupplier;
        this.constraints = constraints;
    }

    public Supplier<Component> getComponentSupplier() {
        return componentSupplier;
    }

    public CC getConstraints() {
        return constraints;
    }

    public String getLabel() {
        return label;
    }

    public boolean shouldShowLabel() {
        // Null constraints, or a span of at most one column, keep the label cell; a wider span,
        // such as spanX 2, takes the whole row without a label.
        return this.constraints == null || constraints.getSpanX() <= 1;
    }
}
