/*
 * Maps places to tokens of the form name, separator, data using registered entries, scanned in
 * order with the first match winning.
 */
package de.lanteno.ui.place;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SeparatedTokenizer implements Tokenizer {
    private static final String SEPARATOR = ":";

    private final String separator;

    private List<TokenizerEntry> entries = new ArrayList<>();

    public SeparatedTokenizer() {
        this(SEPARATOR);
    }

    public SeparatedTokenizer(String separator) {
        this.separator = separator;
    }

    public void register(Class<? extends Place> clazz, String token, PlaceCodec codec) {
        entries.add(new TokenizerEntry(this, clazz, token, codec));
    }

    @Override
    public Place fromToken(String token) {
        String historyToken;
        String value;

        // Splits at the first separator: with ':' the token "video:7:2" gives name "video" and
        // data "7:2"; no separator, or one at index 0, leaves the whole token as name and null
        // data.
        final int p = token.indexOf(separator);
        if (p > 0) {
            historyToken = token.substring(0, p);
            value = token.substring(p + 1);
        } else {
            historyToken = token;
            value = null;
        }

        // An unregistered name, or a codec returning null, yields NOWHERE, never null.
        return findCodec(historyToken).map(codec -> codec.decode(value)).orElse(Place.NOWHERE);
    }

    @Override
    public String toToken(Place place) {
        // Matches the exact runtime class, so subclasses of a registered class are not found.
        final Optional<TokenizerEntry> entry = findEntry(place.getClass());
        if (entry.isPresent()) {
            final String token = entry.get().getToken();
            final String placeData = entry.get().getCodec().encode(place);
            // Empty or null data drops the separator, giving just the name.
            if (Strings.isNullOrEmpty(placeData)) {
                return token;
            }
            return token + separator + placeData;
        }

        return null;
    }

    private Optional<PlaceCodec> findCodec(String historyToken) {
        return entries.stream().filter(e -> e.getToken().equals(historyToken)).map(TokenizerEntry::getCodec).findFirst();
    }

    private Optional<TokenizerEntry> findEntry(Class<? extends Place> clazz) {
        return entries.stream().filter(e -> e.getPlaceClass().equals(clazz)).findFirst();
    }
}
