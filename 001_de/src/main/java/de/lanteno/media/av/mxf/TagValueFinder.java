/*
 * Visitor that finds the local tag that the primer pack maps to EssenceReader.emptyPacket, then
 * reads that tag's value from the next CdciDescriptor as a big-endian int into the holder and
 * stops parsing.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.Holder;

import java.nio.ByteBuffer;

class TagValueFinder implements MxfPredicate {
    LocalTag reader;
    final Holder holder;

    TagValueFinder(Holder holder) {
        this.holder = holder;
        this.reader = null;
    }

    @Override
    public boolean accept(MxfElement metadata) {
        // The primer pack must be visited before any CDCI descriptor, since reader is set only
        // here.
        if (metadata instanceof PrimerPack) {
            this.reader = ((PrimerPack) metadata).findTag(EssenceReader.emptyPacket);

            return true;
        } else if (metadata instanceof CdciDescriptor) {
            CdciDescriptor cdciDescriptor = (CdciDescriptor) metadata;

            for (Tag tag : cdciDescriptor.getDynamicTags().keySet()) {
                if (tag.hasTag(reader.getTag())) {
                    // getInt takes the first four bytes of the value; a value shorter than four
                    // bytes throws BufferUnderflowException.
                    int value = ByteBuffer.wrap(cdciDescriptor.getDynamicTags().get(tag)).getInt();

                    holder.setValue(value);

                    // value found, stop parsing
                    return false;
                }
            }
        }
        return true;
    }
}
