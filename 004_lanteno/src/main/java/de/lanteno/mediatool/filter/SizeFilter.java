/*
 * Accepts items whose size is strictly below or strictly above a threshold, which is stored in
 * bytes after conversion from the given unit.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.components.index.MetadataType;

public class SizeFilter extends AbstractMediaFilter {
    private final long sizeBytes;
    private final SizeMatchMode mode;

    SizeFilter(double size, ByteUnit unit, SizeMatchMode mode) {
        super(MetadataType.FILE_DATA);
        this.mode = mode;
        sizeBytes = unit.toBytes(size);
    }

    public boolean accepts(ViewItem item) {
        long otherBytes = item.getSize();
        // Both comparisons are strict, so an item exactly at the threshold is rejected in either
        // mode.
        switch (mode) {
            case LESS:
                return otherBytes < sizeBytes;
            case GREATER:
                return otherBytes > sizeBytes;
            default:
                return false;
        }
    }

    public long convertSize(ByteUnit unit) {
        // The cast truncates toward zero: if fromBytes gives 1.5, this returns 1.
        return (long) unit.fromBytes(sizeBytes);
    }

    @Override
    public boolean apply(ViewItem t) {
        return accepts(t);
    }
}
