/*
 * Field order for interleaving; top-first puts each pair's first frame on the even rows.
 */
package de.lanteno.media.av.filter;

public enum InterleaveMode {

    INTERLEAVE_TOP_FIELD_FIRST(0), INTERLEAVE_BOTTOM_FIELD_FIRST(1);

    private int code;
    
    private InterleaveMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
