/*
 * Command-line tool that turns a license XML file into Base64 license key text. It reads the file
 * as UTF-8, converts it with LicenseXml, encrypts it with LicenseCipher using the passphrase's
 * ASCII bytes as the key and prints the result. encode can also be called directly, and it matches
 * AbstractLicenseStore.encodeLicense for the same key.
 */
package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.Base64;

import de.lanteno.xml.XmlDocuments;
import de.lanteno.xml.XmlIoException;

public class LicenseEncoder {
    private final byte[] key;

    public LicenseEncoder(byte[] key) {
        this.key = key;
    }

    public String encode(License license) {
        LicenseCipher c = new LicenseCipher(key);
        String enc = Base64.getEncoder().encodeToString(c.encrypt(license));
        return enc;
    }

    public static void main(String[] args) throws XmlIoException {
        Preconditions.checkArgument(args.length == 2, "Needs two args, passphrase and location of " +
                                                      "license xml");
        String passphrase = args[0];
        File file = new File(args[1]);
        Preconditions.checkArgument(file.exists(), "License file " + file + " not found");
        // ASCII bytes of the passphrase form the key here, just as in LicenseInspector, so a key
        // printed here decrypts there with the same passphrase.
        LicenseEncoder encoder = new LicenseEncoder(passphrase.getBytes(Charset.forName("ASCII")));
        License license = LicenseXml.fromXml(XmlDocuments.readDocumentFrom(() -> new FileInputStream(file), "UTF-8", false)
                                                     .getRootElement());
        System.out.println(encoder.encode(license));
    }
}
