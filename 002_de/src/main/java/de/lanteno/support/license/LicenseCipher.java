/*
 * Converts licenses to and from encrypted bytes. encrypt turns a License into XML with LicenseXml,
 * encodes that text as UTF-8 and encrypts it with Blowfish under the key bytes given to the
 * constructor. decrypt reverses the steps and parses the XML back into a License. A new Cipher is
 * initialised for each call, and every failure leaves as an unchecked IllegalStateException.
 */
package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Document;
import org.jdom2.Element;

import de.lanteno.xml.XmlDocuments;
import de.lanteno.xml.XmlUtils;

public class LicenseCipher {
    private final byte[] keyBytes;

    public LicenseCipher(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    private Cipher createCipher(int mode) {
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(mode, key);
            return cipher;
        }
        catch (Exception e) {
            // Checked exceptions from key or cipher setup are rethrown unchecked, so callers need
            // no throws clause.
            throw new IllegalStateException("Error initializing encryption", e);
        }
    }

    public License decrypt(byte[] cipherText) {
        Preconditions.checkNotNull(cipherText);
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            byte[] xml = cipher.doFinal(cipherText);
            return parseEncryptedXml(xml);
        }
        catch (Exception e) {
            // A wrong key or damaged input surfaces here as an IllegalStateException wrapping the
            // cipher or XML error.
            throw new IllegalStateException(e);
        }
    }

    private License parseEncryptedXml(byte[] xml) {
        try {
            // The decrypted bytes are read as UTF-8 XML through a LicenseContentSource stream.
            Document doc = XmlDocuments.readDocumentFrom(new LicenseContentSource(this, xml)::openStream, "UTF-8",
                    false);
            License x = LicenseXml.fromXml(doc.getRootElement());
            return x;
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(License license) {
        Preconditions.checkNotNull(license);
        try {
            Element xml = LicenseXml.toXml(license);
            Cipher c = createCipher(Cipher.ENCRYPT_MODE);
            byte[] bytes = c.doFinal(XmlUtils.toXmlString(xml).getBytes(Charset.forName("UTF-8")));
            return bytes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
