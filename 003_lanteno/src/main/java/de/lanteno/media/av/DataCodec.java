package de.lanteno.media.av;

public class DataCodec extends Codec2 {

    protected DataCodec(String name, String description, boolean lossless) {
        super(name, description, lossless);
    }

    /**
     * This throws IllegalArgumentException in two cases: an unknown name (findByName gives null) or a
     * registered codec of another kind.
     */
    public static DataCodec ofName(String codecName) {
        Codec2 c = Codec2.findByName(codecName);
        if (c instanceof DataCodec) {
            return (DataCodec) c;
        }
        throw new IllegalArgumentException(codecName + " is not a data codec");
    }
}
