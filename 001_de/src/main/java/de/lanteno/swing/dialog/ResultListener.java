/*
 * Callback that ButtonDialog's close path invokes with the result after hiding the dialog and
 * before disposing it.
 */
package de.lanteno.swing.dialog;

@FunctionalInterface
public interface ResultListener {

	void onResult(DialogResult result);

}
