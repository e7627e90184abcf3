/*
 * Builder step that sets the dialog title, then asks for the parent.
 */
package de.lanteno.swing.dialog;

public interface TitleStep<R> {

    ParentStep<R> title(String title);
}
