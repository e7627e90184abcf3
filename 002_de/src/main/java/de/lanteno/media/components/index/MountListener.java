/*
 * Empty marker interface that declares no methods.
 */
package de.lanteno.media.components.index;

public interface MountListener {
}
