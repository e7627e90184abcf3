/*
 * Selects the spinning UI that SwingHelper.createProgressBar installs on a progress bar.
 */
package de.lanteno.swing;

public enum SpinnerStyle
{
    ARROWS, BARS
}
