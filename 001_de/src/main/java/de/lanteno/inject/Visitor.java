/*
 * Declares a single callback that receives a BindingContext.
 */
package de.lanteno.inject;

public interface Visitor {

    void visit(BindingContext ctx);
}
