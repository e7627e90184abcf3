/*
 * Lets an object be viewed as another requested type.
 */
package de.lanteno.content;

public interface Adaptable {

    <T> T adaptTo(Class<T> type);
}
