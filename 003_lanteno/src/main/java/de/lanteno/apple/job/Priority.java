/*
 * Three job priority levels, declared highest first, so the ordinal rises as priority falls.
 */
package de.lanteno.apple.job;

public enum Priority {
    HIGH,
    MEDIUM,
    LOW
}
