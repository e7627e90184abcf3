/*
 * Single-constant enum naming the jobs section.
 */
package de.lanteno.mediatool.navigator;

public enum JobsSection {
    JOBS
}
