/*
 * Narrows a codec looked up by name to a subtitle codec.
 */
package de.lanteno.media.av;

public class SubtitleCodec extends Codec2 {
    protected SubtitleCodec(String drlName, String name, boolean enabled) {
        super(drlName, name, enabled);
    }

    public static SubtitleCodec fromName(String drlName) {
        Codec2 baseCodec = Codec2.findByName(drlName);
        // A null lookup result also fails instanceof, so unknown names throw
        // IllegalArgumentException as well.
        if (baseCodec instanceof SubtitleCodec) {
            return (SubtitleCodec) baseCodec;
        }
        throw new IllegalArgumentException(drlName + " is not a subtitle codec");
    }
    
}
