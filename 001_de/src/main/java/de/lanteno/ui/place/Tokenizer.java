/*
 * Two-way mapping between places and history token strings.
 */
package de.lanteno.ui.place;

public interface Tokenizer {
    Place fromToken(String token);

    String toToken(Place place);
}
