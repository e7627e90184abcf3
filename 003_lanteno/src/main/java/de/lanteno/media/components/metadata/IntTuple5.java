/*
 * An immutable record of five int values, compared and hashed by value.
 */
package de.lanteno.media.components.metadata;

public record IntTuple5(int v0, int v1, int v2, int v3, int v4) {

}
