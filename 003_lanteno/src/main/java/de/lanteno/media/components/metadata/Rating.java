/*
 * A rating scale from rejected (-1) through unrated (0) to five stars. Each constant carries its
 * integer value and a display label computed once, and fromStars turns a stored integer back into
 * a constant.
 */
package de.lanteno.media.components.metadata;

import jakarta.annotation.Nonnull;

public enum Rating {
    REJECTED(-1),
    UNRATED(0),
    ONE_STAR(1),
    TWO_STARS(2),
    THREE_STARS(3),
    FOUR_STARS(4),
    FIVE_STARS(5);
    
    private final int stars;
    private final String label;
    
    /**
     * The label depends only on stars: -1 gets a single fixed symbol, 0 an empty string, and 1 to
     * 5 the same symbol repeated once per star, so THREE_STARS gets three copies.
     */
    private Rating(int stars) {
        this.stars = stars;
        if (stars == -1) {
            this.label = "\u2717";
        } else if (stars == 0) {
            this.label = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stars; i++) {
                sb.append("\u2605");
            }
            this.label = sb.toString();
        }
    }

    public int getStars() {
        return stars;
    }
    
    public String getLabel() {
        return label;
    }
    
    @Nonnull
    public static Rating fromStars(int stars) {
        switch (stars) {
            case 0: return UNRATED;
            case 1: return ONE_STAR;
            case 2: return TWO_STARS;
            case 3: return THREE_STARS;
            case 4: return FOUR_STARS;
            case 5: return FIVE_STARS;
            case -1: return REJECTED;
            default: throw new IllegalArgumentException("Illegal rating value: " + stars);
        }
    }
}
