/*
 * Registration record of a place class, its token name and codec; SeparatedTokenizer matches on
 * name when decoding and on exact class when encoding.
 */
package de.lanteno.ui.place;

class TokenizerEntry<T extends Place> {
    private final Class<T> placeClass;

    private final String token;

    private final PlaceCodec<T> codec;

    final SeparatedTokenizer tokenizer;

    /**
     * Raw parameters let callers register any codec without generic checks.
     */
    public TokenizerEntry(SeparatedTokenizer tokenizer, Class placeClass, String token, PlaceCodec codec) {
        this.tokenizer = tokenizer;
        this.placeClass = placeClass;
        this.token = token;
        this.codec = codec;
    }

    public Class<? extends Place> getPlaceClass() {
        return placeClass;
    }

    public String getToken() {
        return token;
    }

    public PlaceCodec<T> getCodec() {
        return codec;
    }
}
