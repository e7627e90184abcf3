/*
 * Finds one integer value during a parse. It first remembers the local tag that the primer pack
 * assigns to a fixed label. It then looks for that tag among an extended picture descriptor's
 * dynamic tags and stores the first 4 bytes of its value in the holder.
 */
package de.lanteno.media.av.mxf;

import java.nio.ByteBuffer;

import javax.xml.ws.Holder;

final class IntValueVisitor implements MxfPredicate
{
    LocalTag primer;
    final Holder result;

    IntValueVisitor( final Holder result )
    {
        this.result = result;
        this.primer = null;
    }

    @Override
    public boolean accept( final MxfElement e )
    {
        if ( e instanceof PrimerPack )
        {
            // The lookup below uses primer, so the primer pack has to be seen before the
            // descriptor.
            primer = ((PrimerPack) e).findLocalTag( KlvValueReader.parser );
            return true;
        }
        else if ( e instanceof ExtendedPictureDescriptor )
        {
            final ExtendedPictureDescriptor descriptor = (ExtendedPictureDescriptor) e;
            for ( Tag tag : descriptor.getDynamicTags().keySet() )
            {
                if ( tag.hasTag( primer.getTag() ) )
                {
                    // ByteBuffer reads big-endian by default, so the bytes 00 00 01 00 give 256.
                    final int i = ByteBuffer.wrap( (byte[]) descriptor.getDynamicTags().get( tag ) ).getInt();
                    result.value = i;
                    // Returns false once a value is stored; every other path returns true.
                    return false;
                }
            }
            return true;
        }
        else
        {
            return true;
        }
    }
}
