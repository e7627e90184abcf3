/*
 * Command-line tool that reverses LicenseEncoder. It Base64-decodes a license key, decrypts it
 * with the passphrase's ASCII bytes and prints each field, showing unrestricted when there are no
 * features and never when there is no expiry. A wrong passphrase or malformed key ends in an
 * exception from the decoder or the cipher.
 */
package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

public class LicenseInspector {
    public static void main(String[] args) {
        Preconditions.checkArgument(args.length == 2, "Needs two args, passphrase and license key");

        String passphrase = args[0];
        String licenseKey = args[1];

        LicenseCipher cipher = new LicenseCipher(passphrase.getBytes(Charset.forName("ASCII")));
        byte[] licenseBytes = Base64.getDecoder().decode(licenseKey);

        License license = cipher.decrypt(licenseBytes);
        System.out.println("licensee=" + license.getLicensee());
        System.out.println("licensee email=" + license.getEmail());
        System.out.println("max version =" + license.getMaxVersion());
        System.out.println("features=" + (license.getFeatures() == null ? "unrestricted" : Arrays.toString(license.getFeatures())));
        System.out.println("expires=" + (license.getExpiry() == null ? "never" : license.getExpiry()));
    }
}
