package de.lanteno.content;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface OutputSink
{

    enum OpenOption
    {
        OVERWRITE, // overwrite if exists
        APPEND,    // append to file
        MKDIRS,    // create all dirs on target
        ATOMIC,
    }

    /**
     * The anonymous sinks built in Sinks never read the options.
     */
    OutputStream openStream(OpenOption... options);

    WritableByteChannel openChannel(OpenOption... options);

}
