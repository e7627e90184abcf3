/*
 * A codec for data streams; getCodec looks a name up among all codecs and returns it only if it is
 * a DataCodec.
 */
package de.lanteno.media.codec;

public class DataCodec extends Codec {

    protected DataCodec(String name, String description, boolean lossless) {
        super(name, description, lossless);
    }

    /**
     * Get registered codec by name or fail
     */
    public static DataCodec getCodec(String name) {
        Codec c = Codec.getByName(name);
        // A null result also fails instanceof, so an unknown name throws the same exception.
        if (c instanceof DataCodec) {
            return (DataCodec) c;
        }
        throw new IllegalArgumentException(name + " is not a data codec");
    }
}
