/*
 * Wraps a byte array and opens a fresh ByteArrayInputStream over it on each openStream or
 * getContent call, so the same bytes can be read more than once.
 */
package de.lanteno.support.license;

import de.lanteno.base.ContentProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class LicenseContentSource implements ContentProvider {
    final byte[] data;
    final LicenseCipher cipher;

    LicenseContentSource(LicenseCipher cipher, byte[] data) {
        this.cipher = cipher;
        this.data = data;
    }

    public InputStream openStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public Object getContent() {
        return openStream();
    }
}
