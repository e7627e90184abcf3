package de.lanteno.mediatool.places;

import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.ui.place.Place;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Token is the URL-encoded selected path. For example, "a b/c" becomes "a+b%2Fc", and parse
 * decodes it back to "a b/c".
 */
public class PlaceCodec implements de.lanteno.ui.place.PlaceCodec<ActivityRequest> {

    public ActivityRequest parse(String token) {
        try {
            return new ActivityRequest(URLDecoder.decode(token, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return new ActivityRequest(token);
    }

    @Override
    public String encode(ActivityRequest place) {
        try {
            return URLEncoder.encode(place.getSelectedPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // impossible
        }

        return place.getSelectedPath();
    }

    public String getToken(Place place) {
        // Any Place that is not a ActivityRequest throws ClassCastException here. A
        // DetailPlace passes the cast but is encoded without its item path.
        return encode((ActivityRequest) place);
    }

    @Override
    public ActivityRequest decode(String token) {
        return parse(token);
    }

}
