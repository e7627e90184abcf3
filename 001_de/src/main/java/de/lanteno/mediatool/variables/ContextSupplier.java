/*
 * Functional supplier of the EvaluationContext handed to variables when they are evaluated.
 */
package de.lanteno.mediatool.variables;

import java.util.function.Supplier;

@FunctionalInterface
public interface ContextSupplier extends Supplier<EvaluationContext> {
}
