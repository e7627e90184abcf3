/*
 * The two spinning progress bar looks that ComponentUtils can build.
 */
package de.lanteno.swing;

public enum ProgressBarStyle {
    ARROWS, BARS;}
