/*
 * Writes to a URL by opening a new connection with output enabled on each openStream call; write
 * options are ignored.
 */
package de.lanteno.content;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import lombok.SneakyThrows;

class UrlByteSink implements ByteSink {

    final URL url;

    UrlByteSink(URL url) {
        this.url = url;
    }

    @Override
    @SneakyThrows
    public OutputStream openStream(WriteOption... options) {
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    @Override
    public WritableByteChannel openChannel(WriteOption... options) {
        // Buffered, so data reaches the connection only when the buffer fills or the channel is
        // closed.
        return Channels.newChannel(new BufferedOutputStream(openStream(options)));
    }
}
