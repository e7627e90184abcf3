package de.lanteno.media.av.mxf;

import de.lanteno.base.Holder;
import de.lanteno.content.IoSource;
import de.lanteno.bits.BitReader;
import de.lanteno.bits.ByteStream;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class EssenceReader {

    public final static UniversalLabel emptyPacket = UniversalLabel.read(new BitReader(ByteBuffer.wrap(new byte[] {
    })));

    /**
     * Reads the int value of the first CDCI descriptor tag that the primer pack maps to {@link #emptyPacket}.
     */
    public static int readIntValue(IoSource source) {
        InputStream inputStream = source.openInputStream();
        ByteStream stream = new CountingChannel(inputStream);
        Holder<Integer> holder = new Holder<>();
        MxfReader.parseStream(stream, 0, new TagValueFinder(holder));
        return holder.get();
    }


}
