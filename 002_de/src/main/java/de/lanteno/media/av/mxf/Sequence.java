/*
 * Parses a sequence set by reading local tags until the reader reaches the packet end. It keeps
 * the duration, the data definition label, the generation and instance labels, and the structural
 * component references. Each case must consume exactly its value, and an unhandled tag throws
 * IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

import java.util.Arrays;

public class Sequence extends MxfMetadataSet {

    private long duration;
    private UniversalLabel[] structuralComponents;
    private UniversalLabel dataDefinitionUl;

    private UniversalLabel generationUid;

    public Sequence() {
    }

    @Override
    public MxfElement parse(final KlvPacket klvPacket) {
        setKlvPacket(klvPacket);

        // The bound is absolute: the packet's start position plus its total length.
        while (klvPacket.reader.position() < klvPacket.position + klvPacket.getTotalLength()) {
            final Tag tag = Tag.read(klvPacket.reader);
            switch (tag.tag) {
                case 0x0102:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    generationUid = UniversalLabel.read(klvPacket.reader);
                    break;

                // The component list is a count and an element size of 16, read without using
                // tag.size.
                case 0x1001:
                    final int count = klvPacket.reader.readUInt32();
                    final int size = klvPacket.reader.readUInt32();
                    checkState(size == 16, "expected size 16, was " + size);
                    // The count is bounded by the bytes left before the array is allocated, and
                    // the long product avoids overflow, so 4 components need 64 bytes and a
                    // negative count fails.
                    checkState(count >= 0 && (long) count * 16 <= klvPacket.position + klvPacket.getTotalLength() - klvPacket.reader.position(), "illegal structural component count " + count);
                    structuralComponents = new UniversalLabel[count];
                    for (int i = 0; i < count; i++) {
                        structuralComponents[i] = UniversalLabel.read(klvPacket.reader);
                    }
                    break;

                case 0x0201:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    dataDefinitionUl = UniversalLabel.read(klvPacket.reader);
                    break;

                case 0x0202:
                    checkState(tag.size == 8, "expected size 8, was " + tag.size);
                    // The duration is stored as returned by readUInt64, without conversion.
                    duration = klvPacket.reader.readUInt64();
                    break;

                case 0x3c0a:
                    checkState(tag.size == 16, "expected size 16, was " + tag.size);
                    setUid(UniversalLabel.read(klvPacket.reader));
                    break;
                default:
                    throw new IllegalStateException("unknown tag " + tag);
            }
        }

        return this;
    }


    @Override
    public String toString() {
        return "Sequence{" +
                "duration=" + duration +
                ", uid=" + uid +
                ", generationUID=" + generationUid +
                ", structuralComponents=" + Arrays.toString(structuralComponents) +
                ", dataDefinitionUL=" + dataDefinitionUl +
                ", klvPacket=" + getKlvPacket() +
                '}';
    }
}
