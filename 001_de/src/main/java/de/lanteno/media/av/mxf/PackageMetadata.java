/*
 * Records a package metadata packet without reading any of it.
 */
package de.lanteno.media.av.mxf;

import static com.google.common.base.Preconditions.checkState;

public class PackageMetadata extends BasePacket {

    @Override public MxfElement parse(KlvPacket packet) {
        setKlvPacket(packet);
        // Succeeds only if the reader already stands at offset plus total size, so the value must
        // be empty or consumed beforehand. Otherwise it throws, reporting both positions.
        checkState(packet.reader.bitPosition() == packet.offset + packet.getTotalSize(),
                "illegal reader position, expected " + (packet.offset + packet.getTotalSize()) + ", but was " + packet.reader.bitPosition());
        return this;
    }

    @Override public String toString() {
        return "PackageMetadata{" +
                "klvPacket=" + getKlvPacket() +
                '}';
    }
}
