/*
 * Immutable holder for one VideoToolbox encoder entry: codec name, display name, encoder name,
 * encoder id and a FourCC codec type. VideoToolboxEncoder fills it from the native encoder list
 * and CodecIdPredicate matches on its id; it has no equals, so instances compare by identity.
 */
package de.lanteno.media.codec;

import de.lanteno.media.av.FourCC;

public final class CodecDescriptor2 {

    private final String name;
    private final String displayName;
    private final String encoderName;

    private final String id;
    private final FourCC type;

    public CodecDescriptor2(String name, String displayName, String encoderName, String id, FourCC type) {
        this.name = name;
        this.displayName = displayName;
        this.encoderName = encoderName;
        this.id = id;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEncoderName() {
        return encoderName;
    }

    public String getId() {
        return id;
    }

    public FourCC getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints only name, id and type; the display and encoder names are left out.
        final StringBuilder sb = new StringBuilder("VTCodecDescriptor{");
        sb.append("name='").append(name).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
