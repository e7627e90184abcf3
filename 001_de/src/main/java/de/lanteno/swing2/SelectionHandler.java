/*
 * Callback receiving a selection model together with its new selection.
 */
package de.lanteno.swing2;

public interface SelectionHandler<T>
{
  void onSelectionChanged( SelectionModel<T> model, Sequence<T> newSelection );
}
