/*
 * Serves text as bytes in the named charset, encoded afresh on each openStream call.
 */
package de.lanteno.content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

import lombok.SneakyThrows;

class StringByteSource implements ByteSource {
    final String text;
    final String charset;

    StringByteSource(String text, String charset) {
        this.text = text;
        this.charset = charset;
    }

    @Override
    @SneakyThrows
    public InputStream openStream() {
        return new ByteArrayInputStream(text.getBytes(charset));
    }

    @Override
    public ReadableByteChannel openChannel() {
        throw new UnsupportedOperationException();
    }
}
