/*
 * Maps a License to and from an XML element whose root e0 holds children e1 to e5 for licensee,
 * email, maximum version, features and expiry. Optional fields are written only when they are
 * non-null. When their element is absent they are read back as null, so toXml output fed to
 * fromXml keeps the absent fields absent.
 */
package de.lanteno.support.license;

import de.lanteno.base.Version;

import java.util.Date;

import org.jdom2.Element;

import de.lanteno.xml.XmlIoException;
import de.lanteno.xml.XmlValueCodec;

public class LicenseXml {
    public static final String LICENSEE_TAG = "e1";
    public static final String EMAIL_TAG = "e2";
    public static final String MAX_VERSION_TAG = "e3";
    public static final String FEATURES_TAG = "e4";
    public static final String EXPIRY_TAG = "e5";

    public static Element toXml(License license) {
        // fromXml does not check this root name; it reads only the children.
        Element e = new Element("e0");
        Element licensee = new Element(LICENSEE_TAG).setText(license.getLicensee());
        e.addContent(licensee);
        Element email = new Element(EMAIL_TAG).setText(license.getEmail());
        e.addContent(email);
        if (license.getMaxVersion() != null) {
            e.addContent(
                    new Element(MAX_VERSION_TAG).setText(license.getMaxVersion().toFullString()));
        }

        if (license.getFeatures() != null) {
            e.addContent(new XmlValueCodec().writeLongArray(license.getFeatures(), FEATURES_TAG));
        }

        if (license.getExpiry() != null) {
            // Expiry is stored as epoch milliseconds from Date.getTime, e.g. a Date at 1000 ms
            // writes 1000, and fromXml rebuilds it with new Date from the long it reads.
            e.addContent(new Element(EXPIRY_TAG).setText(String.valueOf(license.getExpiry().getTime())));
        }

        return e;
    }

    public static License fromXml(Element xml) throws XmlIoException {
        String licensee = null;
        String email = null;
        Version maxVersion = null;
        long[] features = null;
        Date expiry = null;

        XmlValueCodec xc = new XmlValueCodec();

        // getChildText returns null for a missing child, and LicenseData rejects a null licensee
        // or email, so e1 and e2 are required.
        licensee = xml.getChildText(LICENSEE_TAG);
        email = xml.getChildText(EMAIL_TAG);

        String maxVersionXml = xml.getChildText(MAX_VERSION_TAG);
        if (maxVersionXml != null) {
            maxVersion = Version.parse(maxVersionXml);
        }

        features = xc.readLongArray(xml.getChild(FEATURES_TAG));

        Element expiryXml = xml.getChild(EXPIRY_TAG);
        if (expiryXml != null) {
            expiry = new Date(xc.readLong(expiryXml));
        }

        return new LicenseData(licensee, email, maxVersion, features, expiry);
    }
}
