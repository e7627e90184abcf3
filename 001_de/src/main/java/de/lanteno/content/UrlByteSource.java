/*
 * Reads a URL's content and opens a new connection on each openStream call.
 */
package de.lanteno.content;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import lombok.SneakyThrows;

class UrlByteSource implements ByteSource {
    final URL url;

    UrlByteSource(URL url) {
        this.url = url;
    }

    @Override
    @SneakyThrows
    public InputStream openStream() {
        return url.openStream();
    }

    @Override
    public ReadableByteChannel openChannel() {
        // Each channel reads through its own new buffered wrapper.
        return Channels.newChannel(new BufferedInputStream(openStream()));
    }
}
