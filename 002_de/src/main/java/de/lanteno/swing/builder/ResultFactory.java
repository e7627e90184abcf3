/*
 * Creates a new DialogBuilderImpl on each createResult call and returns it as an OwnerStep.
 */
package de.lanteno.swing.builder;

public class ResultFactory<R>{

 public OwnerStep<R> createResult() {
    return new DialogBuilderImpl<R>();
  }
}
