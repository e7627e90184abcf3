/*
 * Declares no members, so implementing it marks a type without adding behaviour.
 */
package de.lanteno.media.components.mm;

public interface Marker {

}
