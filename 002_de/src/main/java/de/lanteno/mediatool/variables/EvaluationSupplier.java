/*
 * Supplies the EvaluationContext that VariableLoader evaluates each uncached variable against.
 */
package de.lanteno.mediatool.variables;

import java.util.function.Supplier;

@FunctionalInterface
public interface EvaluationSupplier extends Supplier<EvaluationContext> {

}
