/*
 * Checks a round trip: a license encoded with a passphrase into a Base64 key, then Base64-decoded
 * and decrypted with the same passphrase, gives back its maximum version, email, features and
 * expiry.
 */
package de.lanteno.support.license;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.base.Version;

import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LicenseEncoderTest {

    @Test
    void anEncodedLicenseWithAMaximumVersionReadsBackWithItsFields() {
        byte[] passphrase = "made-up passphrase".getBytes(US_ASCII);
        // The same millisecond value is used again in the expiry check, so the two expiries are
        // compared as exact instants.
        License license = new LicenseData("Jane Example", "jane@example.org", Version.parse("2.5.1"),
                new long[] {1, 4, 9}, new Date(1893456000000L));

        // The encoder returns Base64 text, so the key is decoded to bytes before the cipher reads
        // it; both sides are given the same passphrase bytes.
        String key = new LicenseEncoder(passphrase).encode(license);
        License read = new LicenseCipher(passphrase).decrypt(Base64.getDecoder().decode(key));

        assertEquals(Version.parse("2.5.1"), read.getMaxVersion());
        assertEquals("jane@example.org", read.getEmail());
        assertArrayEquals(new long[] {1, 4, 9}, read.getFeatures());
        assertEquals(new Date(1893456000000L), read.getExpiry());
    }
}
