/*
 * Models the four extension headers that share start code 181 and are told apart by a 4-bit id.
 * create checks the start code at offset, then picks the subclass by that id. Each subclass passes
 * its fixed id to the constructor, and its read() later re-reads the id from the buffer and checks
 * that it matches type. The buffer and offset are stored as given, and parsing reads the bytes in
 * place.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public abstract class ExtensionHeader implements StreamHeader {
    private static final int SEQUENCE_EXTENSION_TYPE = 1;
    private static final int SEQUENCE_DISPLAY_EXTENSION_TYPE = 2;
    private static final int QUANT_MATRIX_EXTENSION_TYPE = 3;
    private static final int PICTURE_CODING_EXTENSION_TYPE = 8;

    protected final ByteBuffer buffer;
    protected final int offset;
    protected int type;

    /**
     * Accepts only ids 1, 2, 3 and 8; any other id throws IllegalArgumentException before a field
     * is set.
     */
    protected ExtensionHeader(ByteBuffer buffer, int offset, int type) {
        Preconditions.checkArgument(type==PICTURE_CODING_EXTENSION_TYPE
                ||type==QUANT_MATRIX_EXTENSION_TYPE
                ||type==SEQUENCE_EXTENSION_TYPE
                ||type==SEQUENCE_DISPLAY_EXTENSION_TYPE, "unsupported extension type %02x", type);
        this.buffer = buffer;
        this.offset = offset;
        this.type = type;
    }

    /**
     * The start-code check runs before dispatch, so a wrong offset fails before any subclass is
     * built.
     */
    static ExtensionHeader create(ByteBuffer buffer, int offset, int type) {
        MpegScanner.checkStartCode(buffer, offset, 181);
        switch (type) {
            case SEQUENCE_DISPLAY_EXTENSION_TYPE:
                return new SequenceDisplayExtension(buffer, offset);
            case SEQUENCE_EXTENSION_TYPE:
                return new SequenceExtension(buffer, offset);
            case PICTURE_CODING_EXTENSION_TYPE:
                return new PictureCodingExtension(buffer, offset);
            case QUANT_MATRIX_EXTENSION_TYPE:
                return new QuantMatrixExtension(buffer, offset);
            default:
                throw new IllegalArgumentException(String.format("unsupported extension type %02x", type));
        }
    }

    @Override
    public int startCode() {
        return 181;
    }

    @Override
    public int offset() {
        return offset;
    }
}
