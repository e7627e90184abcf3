package de.lanteno.mediatool.places;

import de.lanteno.ui.places.Place;
import de.lanteno.ui.places.PlaceTokenizer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Token is the URL-encoded selected path. For example, "a b/c" becomes "a+b%2Fc", and parse
 * decodes it back to "a b/c".
 */
public class PlaceCodec implements PlaceTokenizer {

    public NavigatorFolderPlace parse(String token) {
        try {
            return new NavigatorFolderPlace(URLDecoder.decode(token, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return new NavigatorFolderPlace(token);
    }

    public String encode(NavigatorFolderPlace place) {
        try {
            return URLEncoder.encode(place.getSelectedPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return place.getSelectedPath();
    }

    @Override
    public String getToken(Place place) {
        // Any Place that is not a NavigatorFolderPlace throws ClassCastException here. A
        // DetailPlace passes the cast but is encoded without its item path.
        return encode((NavigatorFolderPlace) place);
    }

    @Override
    public Place getPlace(String token) {
        return parse(token);
    }

}
