/*
 * Second builder step, which takes the title and moves on to the content.
 */
package de.lanteno.swing.dialog;

public interface TitleStep<R> {
    ContentStep<R> title(String title);
}
