package de.lanteno.media.isom;

class BoxHeader {

    int type;
    long size;
    boolean large;

    @Override
    public String toString() {
        return "Header[" + FourCC.fromInt(type) + ", size=" + size + ", isLarge=" + large + "]";
    }

}
