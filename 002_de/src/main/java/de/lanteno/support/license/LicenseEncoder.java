package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Base64;

import de.lanteno.files.FileUtils;
import de.lanteno.xml.XmlFiles;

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

    public static void main(String[] args) {
        Preconditions.checkArgument(args.length == 2, "Needs two args, passphrase and location of " +
                                                      "license xml");
        String passphrase = args[0];
        File file = new File(args[1]);
        Preconditions.checkArgument(file.exists(), "License file " + file + " not found");
        LicenseEncoder encoder = new LicenseEncoder(passphrase.getBytes(Charset.forName("ASCII")));
        License license = LicenseXml.fromXml(XmlFiles.readDocument(FileUtils.contentOf(file), "UTF-8", false)
                                                     .getRootElement());
        System.out.println(encoder.encode(license));
    }
}
