/*
 * Converts a DetailPlace to and from text of the form path:itemPath, URL-encoding each part as
 * UTF-8.
 */
package de.lanteno.mediatool.place;

import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class DetailPlaceCodec implements PlaceCodec {
    /**
     * URL encoding turns a colon inside a path into %3A, so the raw separator only appears between
     * the two parts.
     */
    static final String SEPARATOR = ":";
    public DetailPlaceCodec() {
    }

    /**
     * Needs at least two ':'-separated tokens, either of which may be empty; fewer throws
     * ArrayIndexOutOfBoundsException, and tokens after the second are ignored.
     */
    public DetailPlace parseDetailPlace(String text) {
        // A limit of -1 keeps trailing empty strings, so a:  with nothing after the colon yields
        // tokens a and an empty item path instead of a single token.
        final String token[] = text.split(SEPARATOR, -1);
        try {
            final String selectedPath = URLDecoder.decode(token[0], "UTF-8");
            final String selectedItemPath = URLDecoder.decode(token[1], "UTF-8");
            return new DetailPlace(selectedPath, selectedItemPath);
        } catch (UnsupportedEncodingException e) {
            return new DetailPlace(token[0], token[1]);
        }
    }

    public String formatDetailPlace(DetailPlace place) {
        try {
            final String selectedPath = URLEncoder.encode(place.getSelectedPath(), "UTF-8");
            final String selectedItemPath = URLEncoder.encode(place.getSelectedItemPath(), "UTF-8");
            // For example selected path /a b and item path c:d give %2Fa+b:c%3Ad, which
            // parseDetailPlace splits and decodes back.
            return selectedPath + SEPARATOR + selectedItemPath;
        } catch (UnsupportedEncodingException e) {
            return place.getSelectedPath() + SEPARATOR + place.getSelectedItemPath();
        }
    }

    @Override
    public String encode(Place place) {
        return formatDetailPlace((DetailPlace) place);
    }

    @Override
    public Place decode(String text) {
        return parseDetailPlace(text);
    }
}
