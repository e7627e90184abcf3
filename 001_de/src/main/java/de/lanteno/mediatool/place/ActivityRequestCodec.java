/*
 * Converts an ActivityRequest to and from text by URL-encoding its selected path as UTF-8.
 */
package de.lanteno.mediatool.place;

import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ActivityRequestCodec implements PlaceCodec {
    public ActivityRequestCodec() {
    }

    public ActivityRequest parsePlace(String text) {
        try {
            return new ActivityRequest(URLDecoder.decode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were reported unsupported, the text is used unchanged rather than failing.
            return new ActivityRequest(text);
        }
    }

    public String formatPlace(ActivityRequest place) {
        String selectedPath;
        try {
            // For example the path a b/c becomes a+b%2Fc, which parsePlace decodes back.
            selectedPath = URLEncoder.encode(place.getSelectedPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            selectedPath = place.getSelectedPath();
        }
        return selectedPath;
    }

    @Override
    public String encode(Place place) {
        // Casts without a check, so any Place that is not an ActivityRequest throws
        // ClassCastException.
        return formatPlace((ActivityRequest) place);
    }

    @Override
    public Place decode(String text) {
        return parsePlace(text);
    }
}
