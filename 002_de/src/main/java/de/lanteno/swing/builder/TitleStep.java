package de.lanteno.swing.builder;

/**
 * Dialog builder step that sets the dialog title.
 */
public interface TitleStep<R> {

    /**
     * Second step. The returned step takes the content supplier.
     */
    ParentStep<R> setTitle(String title);

}
