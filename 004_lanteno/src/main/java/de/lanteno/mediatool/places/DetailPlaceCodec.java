/*
 * Converts a DetailPlace to and from a token made of two URL-encoded paths joined by a colon. URL
 * encoding turns any colon inside a path into %3A, so the only literal colon left is the separator
 * that parse splits on.
 */
package de.lanteno.mediatool.places;

import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class DetailPlaceCodec implements PlaceCodec<DetailPlace> {

    static final String SEPARATOR = ":";

    public DetailPlace parse(String token) {
        // Expects exactly one separator; the text on either side may be empty. A negative limit
        // keeps trailing empty strings, so "x:" yields two parts.
        String[] parts = token.split(SEPARATOR, -1);

        // Example: token "a%2Fb:c" decodes to selected path "a/b" and item path "c". A token with
        // no colon has a single part, and reading parts[1] throws ArrayIndexOutOfBoundsException.
        try {
            return new DetailPlace(URLDecoder.decode(parts[0], "UTF-8"),
                    URLDecoder.decode(parts[1], "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return new DetailPlace(parts[0], parts[1]);
    }

    @Override
    public String encode(DetailPlace place) {
        try {
            return URLEncoder.encode(place.getSelectedPath(), "UTF-8") + SEPARATOR + URLEncoder.encode(place.getSelectedItemPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return place.getSelectedPath() + SEPARATOR + place.getSelectedItemPath();
    }

    /**
     * The cast is unchecked, so a Place of another class throws ClassCastException.
     */
    public String getToken(Place place) {
        return encode((DetailPlace) place);
    }

    @Override
    public DetailPlace decode(String token) {
        return parse(token);
    }
}
