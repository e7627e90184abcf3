/*
 * Converts place data to and from the token text after the separator.
 */
package de.lanteno.ui.place;

public interface PlaceCodec<T extends Place> {
    T decode(String input);

    String encode(T object);
}
