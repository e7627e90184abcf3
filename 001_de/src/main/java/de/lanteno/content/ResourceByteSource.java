/*
 * Reads a named resource through a class loader, with a new stream on each openStream call.
 */
package de.lanteno.content;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

class ResourceByteSource implements ByteSource {

    final ClassLoader loader;
    final String name;

    ResourceByteSource(ClassLoader loader, String name) {
        this.loader = loader;
        this.name = name;
    }

    @Override
    public InputStream openStream() {
        // ClassLoader.getResourceAsStream returns null for a resource it cannot find, so callers
        // must expect null here.
        return loader.getResourceAsStream(name);
    }

    @Override
    public ReadableByteChannel openChannel() {
        return Channels.newChannel(new BufferedInputStream(openStream()));
    }
}
